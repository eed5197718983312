/*
 * Lists the current vehicle's petrol bills and lets the user select, total, delete and export
 * them. onResume rebuilds the adapter list from the session with two placeholder Fare rows of
 * kinds 0 and 1 first. The select-all, delete and CSV-export handlers all rely on that layout and
 * treat only kind-2 rows as bills. The start and end times held in AppData are kept across state
 * restores and cleared when the activity is destroyed.
 */
package dvms.driverplus;

import ads.lib.AdsSmall;

import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import dvms.driverplus.adapter.PetrolHisAdapter;
import dvms.driverplus.database.DriverDatabase;
import dvms.driverplus.dialog.MessageDialog;
import dvms.driverplus.model.AppData;
import dvms.driverplus.model.Fare;
import dvms.driverplus.model.Member;
import dvms.driverplus.places.CsvExporter;
import dvms.driverplus.util.DriverUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ActivityHisFill extends AppCompatActivity {

	private ListView hisFillListView;
	private LinearLayout footer;
	private TextView totalTV;
	private Button delButton, allButton;
	private AppData appData;

	private int sdkVersion;
	
	private AdView adView;
	
	private View.OnClickListener allListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// select tat ca cac bill petrol
			DriverUtils.logInfo("click All");
			// Marks every kind-2 row and leaves the two placeholder rows unselected, then
			// refreshes the list. The log loop only prints each row's flag.
			PetrolHisAdapter adapter = (PetrolHisAdapter) hisFillListView
					.getAdapter();
			List<Fare> myList = adapter.getRecords();
			for (Fare item : myList) {
				if (item.getKind() == 2) {
					item.setSelected(true);
				}
			}

			for (int i = 0; i < myList.size(); i++) {
				DriverUtils
						.logInfo("***" + myList.get(i).isSelected() + "***");
			}

			adapter.notifyDataSetChanged();

		}
	};

	private View.OnClickListener delListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			PetrolHisAdapter adapter = (PetrolHisAdapter) hisFillListView
					.getAdapter();
			List<Fare> myList = adapter.getRecords();
			List<Fare> newList = new ArrayList<Fare>();
			List<Fare> delList = new ArrayList<Fare>();
			// the first two rows are the empty row and the header row
			newList.add(new Fare(0));
			newList.add(new Fare(1));

			// Starts at 2 to skip the placeholders. Unselected bills go to newList and selected
			// ones to delList, so newList keeps the old order minus the deleted rows.
			for (int i = 2; i < myList.size(); i++) {
				Fare fare = myList.get(i);
				if (fare.getKind() == 2) {
					if (!fare.isSelected()) {
						newList.add(fare);
					} else {
						delList.add(fare);
					}
				}
			}

			if (delList.size() > 0) {
				// Each key is a selected bill's getId. The database is touched only when
				// something is selected.
				String where[] = new String[delList.size()];
				for (int i = 0; i < where.length; i++) {
					where[i] = delList.get(i).getId() + "";
				}
				DriverUtils.logInfo("so dong petrol da xoa = "
						+ appData.getSession().deleteRows(
								"tab_bill_petrol", where));
			}

			// The old list is cleared and the adapter is given newList, then refreshed so the
			// deleted rows disappear from the screen.
			myList.clear();
			adapter.setRecords(newList);
			adapter.notifyDataSetChanged();

		}
	};

	private void initViews() {
		hisFillListView = (ListView) findViewById(R.id.his_fill_lv);
		footer = (LinearLayout) findViewById(R.id.his_fill_footer);
		totalTV = (TextView) findViewById(R.id.his_fill_total);
		delButton = (Button) findViewById(R.id.his_fill_del);
		allButton = (Button) findViewById(R.id.his_fill_all);
		allButton.setOnClickListener(allListener);
		delButton.setOnClickListener(delListener);
		
		if (DriverUtils
				.isNetworkConnected(this)) {
			DriverUtils.showAdsWithButton(this,
					(AdsSmall) findViewById(R.id.ads_small),
					(Button) findViewById(R.id.ad_btn_close));
		}
	}

	/**
	 * Only selected kind-2 rows add their price, so placeholders and unselected bills count for
	 * nothing. For example, two selected bills of 10.5 and 20 show the formatted value of 30.5.
	 */
	public void updateTotal(List<Fare> list) {
		double total = 0;
		for (int i = 0; i < list.size(); i++) {
			Fare item = list.get(i);
			if (item.isSelected()) {
				if (item.getKind() == 2)
					total += list.get(i).getPrice();
			}
		}

		totalTV.setText("" + DriverUtils.formatNumber(total));
	}

	// --life cycle activity----------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DriverUtils.applySavedLanguage(this);
		setContentView(R.layout.petrol_layout_his);

		appData = (AppData) getApplicationContext();

		// A current index above 0 gives a title with the vehicle's name; otherwise the plain
		// resource title is used.
		int idVec = appData.getCurrentIndex();
		if (idVec > 0) {
			DriverDatabase db = new DriverDatabase(this);
			String vehicleNameStr = db.getVehicleName(idVec) + " - "
					+ getString(R.string.label_fill);
			DriverUtils.setupActionBarTitle(this, getSupportActionBar(), vehicleNameStr);
		}else {
			DriverUtils.setupActionBarResTitle(this, getSupportActionBar(), R.string.label_fill);
		}
		initViews();
		// Gingerbread versions skip disablePermanentMenuKey. The same version test picks the menu
		// resource in onCreateOptionsMenu.
		sdkVersion = Build.VERSION.SDK_INT;
		if (sdkVersion == Build.VERSION_CODES.GINGERBREAD || sdkVersion == Build.VERSION_CODES.GINGERBREAD_MR1) {
			DriverUtils.logInfo("Run API <= 10");
		} else {
			DriverUtils.logInfo("Run API > 10");
			DriverUtils.disablePermanentMenuKey(this);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		 // The time range lives in the AppData application object and is written here so
		 // onRestoreInstanceState can put it back.
		 savedInstanceState.putLong("dayBegin", appData.getStartTime());
		 savedInstanceState.putLong("dayEnd", appData.getEndTime());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restore UI state from the savedInstanceState.
		// This bundle has also been passed to onCreate.
		long dayBegin = savedInstanceState.getLong("dayBegin");
		long dayEnd = savedInstanceState.getLong("dayEnd");
		// A zero value counts as unset and does not overwrite the current start or end time.
		if (dayBegin > 0)
			appData.setStartTime(dayBegin);
		if (dayEnd > 0)
			appData.setEndTime(dayEnd);
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	public void onResume() {
		super.onResume();
		
		if (adView != null) {
			adView.resume();
		}
		
		// The list is rebuilt on every resume, so bills saved in the fill form appear on return.
		// Rows of kind 0 and 1 come first, and every handler here expects them at indexes 0 and 1.
		List<Fare> fares= new ArrayList<Fare>();
		Fare fare;
		fare = new Fare(0);
		fares.add(fare);
		fare = new Fare(1);
		fares.add(fare);
		List<Fare> fareFills = appData.getSession().getPetrolBillsByVehicle(
				appData.getCurrentIndex());
		DriverUtils.logInfo("list bill petrol = " + fareFills.size());
		fares.addAll(fareFills);
		PetrolHisAdapter adapter = new PetrolHisAdapter(ActivityHisFill.this,
				fares, 3);
		hisFillListView.setAdapter(adapter);
		
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		if (adView != null) {
			adView.pause();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Resets the time range to 0, the same value onRestoreInstanceState treats as unset.
		appData.setStartTime(0);
		appData.setEndTime(0);
		if (adView != null) {
			adView.destroy();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) hisFillListView
				.getLayoutParams();
		DriverUtils.logInfo("measureheight li footer "+footer.getMeasuredHeight());
		// Gives the list a bottom margin as tall as the footer so the footer does not cover the
		// last rows. The footer's measured height is read each time window focus changes.
		params.bottomMargin = footer.getMeasuredHeight();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		if(sdkVersion == Build.VERSION_CODES.GINGERBREAD || sdkVersion == Build.VERSION_CODES.GINGERBREAD_MR1){
			MenuInflater inflater = getMenuInflater();
			 inflater.inflate(R.menu.history_api9, menu);			 
			
			DriverUtils.logError("Run api 9999");
			
		}else{
			getMenuInflater().inflate(R.menu.history, menu);
		}
		
		// Hides the second item in whichever menu was inflated.
		MenuItem item = menu.getItem(1);
		item.setVisible(false);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.action_export_csv:
			PetrolHisAdapter adapter = (PetrolHisAdapter) hisFillListView
					.getAdapter();

			// export to csv file
			final String exportDirPath = Environment
					.getExternalStorageDirectory() + File.separator + "driverplus";
			final String fileName = exportDirPath + File.separator + "dataexport";
			File f = new File(fileName);
			// mkdirs creates every missing folder on the fileName path.
			f.mkdirs();
			int idVec = appData.getCurrentIndex();
			DriverDatabase db = new DriverDatabase(this);
			Member vec = db.getVehicle(idVec);

			// Copies the adapter's list so that removing the two placeholder rows at indexes 0 and
			// 1 does not change what the list shows. An empty remainder shows an error dialog
			// instead of exporting.
			List<Fare> bills = new ArrayList<Fare>(adapter.getRecords());
			// he de
			bills.remove(0);
			bills.remove(0);

			if (bills.size() > 0) {
				CsvExporter exporter = new CsvExporter(this,
						this.getSupportFragmentManager());
				exporter.exportPetrolCsv(fileName, bills,
						vec.getName());
			} else {
				MessageDialog.newResourceMessageNoClose(
						R.string.app_name, R.string.msg_error_save_csv_empty)
						.show(getSupportFragmentManager(), "msgnotice");
			}
			break;
		// Up/Home closes the history. The case runs on into default, and the superclass result is
		// returned.
		case android.R.id.home:
			finish();
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

}
