/*
 * Shows a km-or-mile radio choice preselected from the unit passed to newInstance, and on OK
 * stores the checked button's tag as a setting and on AppData. onCreateView fetches AppData from
 * the application context before initViews wires the OK listener, which relies on that field being
 * set.
 */
package dvms.driverplus.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import dvms.driverplus.R;
import dvms.driverplus.model.AppData;
import dvms.driverplus.util.DriverUtils;

/**
 * Lets the user choose km or mile. The choice is saved as the "un_distance" setting and also set
 * as AppData's distance unit.
 */
public class DistanceSettingDialog extends DialogFragment {

	private RadioGroup groupDistance;	
	private Button okButton;
	private AppData appData;
	public static DistanceSettingDialog newInstance(int unitDistance) {		
		DistanceSettingDialog alarm = new DistanceSettingDialog();
		Bundle b = new Bundle();
		b.putInt("unitdistance", unitDistance);		
		alarm.setArguments(b);
		return alarm;
	}
	private void initViews(View rootView) {
		groupDistance = (RadioGroup) rootView.findViewById(R.id.group_distance);

		int unitD = getArguments().getInt("unitdistance");
		RadioButton rdKm = ((RadioButton) rootView.findViewById(R.id.id_km));
		RadioButton rdMile = ((RadioButton) rootView.findViewById(R.id.id_mile));		

		// A unit of 1 ticks km and 2 ticks mile; any other value leaves the layout's own checked
		// state.
		if(unitD==1){
			rdKm.setChecked(true);
			rdMile.setChecked(false);			
		}else if(unitD==2){
			rdKm.setChecked(false);
			rdMile.setChecked(true);			
		}

		okButton = (Button) rootView.findViewById(R.id.popup_btn_OK);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				RadioButton rd = (RadioButton) groupDistance.findViewById(groupDistance.getCheckedRadioButtonId());
				// The tag must be a numeric string: it is saved as-is and then parsed to int for
				// AppData, so a tag of "2" is stored as "2" and sets distance unit 2.
				String type = (String) rd.getTag();
				DriverUtils.logInfo("tag = "+type);
				DriverUtils.saveSetting(getActivity(), "un_distance", type);
				appData.setDistanceUnit(Integer.parseInt(type));
				getDialog().dismiss();
			}

		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);		
		// Casts the application context, so the app's Application class must be AppData or this
		// throws.
		appData = (AppData) getActivity().getApplicationContext();
		View rootView = inflater.inflate(
				R.layout.layout_popup_setting_distance, container);
		initViews(rootView);
		return rootView;
	}

}
