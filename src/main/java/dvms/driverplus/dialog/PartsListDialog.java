/*
 * Lists the parts with reminders for one vehicle in a checkable list, with only a cancel button to
 * close it. onCreate reads the vehicle id from the arguments and loads the parts from
 * DriverDatabase once. onCreateView then builds the view, and initViews hands the loaded list to a
 * PartsCheckAdapter.
 */
package dvms.driverplus.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import dvms.driverplus.R;
import dvms.driverplus.adapter.PartsCheckAdapter;
import dvms.driverplus.database.DriverDatabase;
import dvms.driverplus.model.Ride;

import java.util.List;

public class PartsListDialog extends DialogFragment {

	private DriverDatabase vehicleDao;
	/**
	 * Read as an int, matching the int put by newInstance.
	 */
	private int vecId;
	private Button cancelButton;
	private ListView listView;
	private List<Ride> partList;
	/**
	 * The vehicle id is passed in the arguments bundle under "idvec", and onCreate(Bundle) reads it back
	 * from there.
	 */
	public static PartsListDialog newInstance(int idvec) {

		final PartsListDialog alarm = new PartsListDialog();
		// Retaining the instance keeps partList and the other fields across configuration changes,
		// so onCreate's query is not repeated then.
		alarm.setRetainInstance(true);

		Bundle b = new Bundle();
		b.putInt("idvec", idvec);

		alarm.setArguments(b);
		return alarm;
	}

	@Override
	public void onCreate(Bundle onSavedInstanceState) {
		super.onCreate(onSavedInstanceState);
		Bundle b = getArguments();
		vecId = b.getInt("idvec");
		vehicleDao = new DriverDatabase(getActivity());
		partList = vehicleDao.getRemindParts(vecId);
	}

	private void initViews(View rootView) {
		listView = (ListView) rootView.findViewById(R.id.lv);
		// A null or empty result leaves the list with no adapter, so nothing is shown.
		if(partList!=null && partList.size()>0){
			PartsCheckAdapter adapter = new PartsCheckAdapter(getActivity(), partList);					
			listView.setAdapter(adapter);
		}

		cancelButton = (Button) rootView.findViewById(R.id.id_btn_cancel);
		cancelButton.setOnClickListener(cancelListener);	
	}
	private View.OnClickListener cancelListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			getDialog().dismiss();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// Clears the window background so only the inflated layout is drawn.
		getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent );
		getDialog().setCanceledOnTouchOutside(false);

		View rootView = inflater.inflate(
				R.layout.layout_popup_remind_partslist, container);
		initViews(rootView);
		return rootView;
	}

}
