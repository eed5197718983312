/*
 * Shows each vehicle for which checkMaintenanceVec holds as an unticked checkbox row and, on done,
 * marks each ticked vehicle done in DriverDatabase before calling the SelectCallback. onCreate
 * opens the database, and onCreateView has initViews find the list before loadVecList fills it.
 * okListener reads the ticks back from the same CheckableAdapter. Any dismissal clears the
 * DriverUtils promptLocationOnStart flag.
 */
package dvms.driverplus.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import dvms.driverplus.R;
import dvms.driverplus.adapter.CheckableAdapter;
import dvms.driverplus.database.DriverDatabase;
import dvms.driverplus.listener.SelectCallback;
import dvms.driverplus.model.DueVehicleItem;
import dvms.driverplus.util.DriverUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class VecCheckboxDialog extends DialogFragment {

	private Button okButton;
	private Button cancelButton;
	private SelectCallback callback;
	private ListView listView;
	private DriverDatabase vehicleDao;

	/**
	 * Needs no arguments: the list is built from the database when the view is created.
	 */
	public static VecCheckboxDialog newInstance() {
		return new VecCheckboxDialog();
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		vehicleDao = new DriverDatabase(getActivity());
	}

	/**
	 * Method to load vec list.
	 */
	private void loadVecList() {
		long[] arrVecs = vehicleDao.getVehicleIds();
		List<DueVehicleItem> listItems = new ArrayList<DueVehicleItem>();
		// With no vehicle ids no adapter is set; otherwise an adapter is set even if no vehicle is
		// due, giving an empty list.
		if(arrVecs!=null && arrVecs.length>0){
			for (int i = 0; i < arrVecs.length; i++) {
				long idvec = arrVecs[i];
				double milestone = vehicleDao.getVehicleMilestone(idvec);
				// The current time is read anew for each vehicle rather than once for the whole
				// loop.
				Calendar mCal = Calendar.getInstance();
				long currentTime = mCal.getTimeInMillis();
				String vname = vehicleDao.getVehicleName(idvec);
				// A vehicle is listed only if checkMaintenanceVec holds for the current time and its
				// own milestone.
				boolean isLimitRide = vehicleDao.checkMaintenanceVec(idvec, currentTime, milestone);
				if(isLimitRide){
					// Each due vehicle becomes a row, unticked at first.
					DueVehicleItem item = new DueVehicleItem();
					item.setName(vname);
					item.setChecked(false);
					item.setVehicleId(idvec);
					listItems.add(item);
				}

			}
			CheckableAdapter adapter = new CheckableAdapter(getActivity(), listItems);
			listView.setAdapter(adapter);

		}
	}

	private void initViews(View rootView) {
		okButton = (Button) rootView.findViewById(R.id.btnOk);
		cancelButton = (Button) rootView.findViewById(R.id.btnCancel);
		okButton.setText(R.string.label_btn_done);
		cancelButton.setText(R.string.label_btn_later);
		listView = (ListView) rootView.findViewById(R.id.lv);
		okButton.setOnClickListener(okListener);
		cancelButton.setOnClickListener(cancelListener);		
	}

	private View.OnClickListener okListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// This is the adapter set in loadVecList, whose items carry the checked state read
			// here.
			CheckableAdapter adapter = (CheckableAdapter) listView.getAdapter();
			List<DueVehicleItem> dueItems = adapter.getItems();
			for(int i=0; i<dueItems.size(); i++){
				DueVehicleItem item = dueItems.get(i);
				DriverUtils.logError("IScheck ["+i+item.isChecked()+"]");
				if(item.isChecked()){
					vehicleDao.setVehicleDone(item.getVehicleId());
				}
			}
			// The callback runs after all ticked vehicles are saved and before the dialog closes.
			if (null != callback) {
				callback.onSelectDone();
			}
			getDialog().dismiss();
		}
	};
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
		getDialog().setCanceledOnTouchOutside(false);
		View rootView = inflater.inflate(R.layout.popup_list_vec_checkbox, container);
		initViews(rootView);
		// Must follow initViews, since loadVecList sets its adapter on the listView found there.
		loadVecList();
		return rootView;
	}

	public void setCallback(SelectCallback cb) {
		this.callback = cb;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		DriverUtils.promptLocationOnStart = false;
	}




}
