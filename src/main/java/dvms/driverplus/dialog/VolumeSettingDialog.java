/*
 * Preselects litres or gallon from the unit given to newInstance and, when OK is pressed, saves
 * the checked radio button's tag and applies it to AppData. onCreateView obtains AppData before
 * initViews, because the OK listener built there uses that field. It also clears the window
 * background so only the layout draws.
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
 * Lets the user choose litres or gallon. The choice is saved as the "un_petrol" setting and also
 * set as AppData's volume unit.
 */
public class VolumeSettingDialog extends DialogFragment {

	private RadioGroup groupVolume;		
	private Button okButton;
	private AppData appData;


	public static VolumeSettingDialog newInstance(int unitPetrol) {		
		VolumeSettingDialog alarm = new VolumeSettingDialog();
		Bundle b = new Bundle();
		b.putInt("unitpetrol", unitPetrol);		
		alarm.setArguments(b);
		return alarm;
	}

	private void initViews(View rootView) {
		groupVolume = (RadioGroup) rootView.findViewById(R.id.group_volume);

		int unitV = getArguments().getInt("unitpetrol");
		RadioButton rdLitres = ((RadioButton) rootView.findViewById(R.id.id_litres));
		RadioButton rdGallon = ((RadioButton) rootView.findViewById(R.id.id_gallon));		

		// 1 ticks litres and 2 ticks gallon; other values keep the layout's default checks.
		if(unitV==1){
			rdLitres.setChecked(true);
			rdGallon.setChecked(false);			
		}else if(unitV==2){
			rdLitres.setChecked(false);
			rdGallon.setChecked(true);			
		}

		okButton = (Button) rootView.findViewById(R.id.popup_btn_OK);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				RadioButton rd = (RadioButton) groupVolume.findViewById(groupVolume.getCheckedRadioButtonId());
				// The tag must parse as an int: a tag of "1" is saved as the string "1" and sets
				// volume unit 1.
				String type = (String) rd.getTag();
				DriverUtils.logInfo("tag = "+type);
				DriverUtils.saveSetting(getActivity(), "un_petrol", type);
				appData.setVolumeUnit(Integer.parseInt(type));
				getDialog().dismiss();
			}

		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent );
		// Requires the application object to be an AppData, or this cast throws.
		appData = (AppData) getActivity().getApplicationContext();
		View rootView = inflater.inflate(
				R.layout.layout_popup_setting_volume, container);
		initViews(rootView);		
		return rootView;
	}

}
