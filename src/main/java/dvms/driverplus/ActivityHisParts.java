/*
 * Lists the current vehicle's parts bills below two header rows, built as new Ride(0) and new
 * Ride(1). It offers select-all, deletion of selected rows from the parts bill table, CSV export
 * and a parts reminder dialog. onCreate creates the database helper, which is shared by onResume,
 * where the list is reloaded every time the activity resumes, and by the delete listener. The
 * listeners change the Ride objects held by the adapter and expect the first two entries to be
 * header rows, and deletion rebuilds the list with fresh header rows so that stays true. Start and
 * end times in the application object survive recreation through saved state and are reset to 0 on
 * destroy.
 */
package dvms.driverplus;

import ads.lib.AdsSmall;

import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import dvms.driverplus.adapter.HistoryAdapter;
import dvms.driverplus.database.DriverDatabase;
import dvms.driverplus.dialog.MessageDialog;
import dvms.driverplus.dialog.PartsListDialog;
import dvms.driverplus.model.AppData;
import dvms.driverplus.model.Member;
import dvms.driverplus.model.Ride;
import dvms.driverplus.places.CsvExporter;
import dvms.driverplus.util.DriverUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ActivityHisParts extends AppCompatActivity {
	private ListView historyList;

	private DriverDatabase dbHelper;
	private AppData appData;
	private int apiLevel;
	private LinearLayout footerLayout;
	private TextView totalText;
	private Button deleteButton;
	private Button selectAllButton;

	/**
	 * Sets the selected flag on each Ride whose kind is 2, which skips the header rows, then logs
	 * all flags and redraws. The delete listener reads these same flags.
	 */
	OnClickListener selectAllListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			DriverUtils.logInfo("click All");
			HistoryAdapter hisAdapter = (HistoryAdapter) historyList
					.getAdapter();
			List<Ride> dataList = hisAdapter.getItems();
			for (Ride ride : dataList) {
				if (ride.getKind() == 2) {
					ride.setSelected(true);
				}
			}
			for (int i = 0; i < dataList.size(); i++) {
				DriverUtils.logInfo("***" + dataList.get(i).isSelected()
						+ "***");
			}
			hisAdapter.notifyDataSetChanged();
		}
	};
	/**
	 * Walks from index 2, keeping unselected rows of kind 2 and collecting selected ones. Rows of
	 * any other kind are left out of the new list. Example: [title, column, P1, P2(selected),
	 * P3(selected)] deletes the ids of P2 and P3 from tab_bill_parts and leaves [title, column,
	 * P1].
	 */
	OnClickListener deleteListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			HistoryAdapter hisAdapter = (HistoryAdapter) historyList
					.getAdapter();
			List<Ride> dataList = hisAdapter.getItems();
			List<Ride> unselectDataList = new ArrayList<Ride>();
			List<Ride> selectDataList = new ArrayList<Ride>();
			// Fresh header rows keep indices 0 and 1 as headers for export and for the reminder
			// check.
			unselectDataList.add(new Ride(0));
			unselectDataList.add(new Ride(1));
			for (int i = 2; i < dataList.size(); i++) {
				Ride ride = dataList.get(i);
				if (ride.getKind() == 2) {
					if (!ride.isSelected()) {
						unselectDataList.add(ride);
					} else {
						selectDataList.add(ride);
					}
				}
			}
			// log keeps this default text when nothing is selected; otherwise it is replaced with
			// the deleted count.
			String log = "khong co dong nao de xoa het nghi khoe";
			if (selectDataList.size() > 0) {
				String[] idsArr = new String[selectDataList.size()];

				for (int j = 0; j < idsArr.length; j++) {
					// A row is identified in the table by its id, passed
					// as text.
					idsArr[j] = selectDataList.get(j).getId() + "";
				}
				int deletedNumber = dbHelper.deleteRows(
						"tab_bill_parts", idsArr);
				log = "so dong Parts da xoa = " + deletedNumber;

			}
			DriverUtils.logInfo(log);
			// The adapter's previous list is emptied, then replaced by the kept rows.
			dataList.clear();
			hisAdapter.setItems(unselectDataList);
			hisAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Looks up the list, footer and buttons in the inflated layout and attaches both listeners.
	 * The small ad and its close button are set up only when a network connection is reported.
	 */
	private void initViews() {
		historyList = (ListView) findViewById(R.id.his_parts_lv);
		footerLayout = (LinearLayout) findViewById(R.id.his_parts_footer);
		totalText = (TextView) findViewById(R.id.his_parts_total);
		deleteButton = (Button) findViewById(R.id.his_parts_del);
		selectAllButton = (Button) findViewById(R.id.his_parts_all);
		selectAllButton.setOnClickListener(selectAllListener);

		deleteButton.setOnClickListener(deleteListener);

		if (DriverUtils.isNetworkConnected(this)) {

			AdsSmall adsSmall = (AdsSmall) findViewById(R.id.ads_small);
			Button btnClose = (Button) findViewById(R.id.ad_btn_close);
			DriverUtils.showAdsWithButton(this, adsSmall, btnClose);
		}
	}

	/**
	 * Update total and show in footer textview
	 * */
	public void updateTotal(List<Ride> dataList) {
		// Sums getPrice over selected rows. Example: two selected parts of 120000 and 30000 give
		// 150000, which is formatted into the footer text.
		double sum = 0;
		for (int i = 0; i < dataList.size(); i++) {
			if (dataList.get(i).isSelected()) {
				// Parts totals add up the price of selected rows. An empty list or one with nothing
				// selected shows 0 in the number format.
				sum += dataList.get(i).getPrice();
			}
		}

		totalText.setText("" + DriverUtils.formatNumber(sum));
	}

	/**
	 * Applies the saved language before the layout and creates the shared dbHelper. It then titles
	 * the action bar with the vehicle name joined to the parts label when the current index is
	 * above zero, else with the parts label alone.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DriverUtils.applySavedLanguage(this);
		setContentView(R.layout.parts_layout_his);
		appData = (AppData) getApplicationContext();
		dbHelper = new DriverDatabase(ActivityHisParts.this);

		int vehNo = appData.getCurrentIndex();
		// Neu vehNo > 0 thi lay ten xe dang chon
		if (vehNo > 0) {
			String vehName = new DriverDatabase(this).getVehicleName(vehNo);
			vehName = vehName + " - " + getString(R.string.label_parts);
			DriverUtils.setupActionBarTitle(this, getSupportActionBar(), vehName);
		} else {
			DriverUtils.setupActionBarResTitle(this, getSupportActionBar(),
					R.string.label_parts);
		}

		// Views are looked up after setContentView, and apiLevel is stored for the later menu
		// choice.
		initViews();
		apiLevel = Build.VERSION.SDK_INT;
		if (apiLevel == Build.VERSION_CODES.GINGERBREAD || apiLevel == Build.VERSION_CODES.GINGERBREAD_MR1) {
			DriverUtils.logInfo("Run API <= 10");
		} else {
			DriverUtils.logInfo("Run API > 10");
			DriverUtils.disablePermanentMenuKey(ActivityHisParts.this);
		}
	}

	/**
	 * Chooses the API 9/10 menu or the standard history menu by apiLevel, then relabels the item
	 * at index 1 as the parts reminder action.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (apiLevel == Build.VERSION_CODES.GINGERBREAD || apiLevel == Build.VERSION_CODES.GINGERBREAD_MR1) {
			getMenuInflater().inflate(R.menu.history_api9, menu);
			DriverUtils.logError("Run api 9999");
		} else {
			getMenuInflater().inflate(R.menu.history, menu);
		}
		MenuItem menuItem = menu.getItem(1);
		menuItem.setTitle(R.string.action_edit_remind_part);
		return true;
	}

	/**
	 * Clears the application's start and end times when the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		appData.setStartTime(0);
		appData.setEndTime(0);
	}

	/**
	 * Each handled case breaks out to the superclass call, whose return value is passed back.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_export_csv:
			HistoryAdapter adapter = (HistoryAdapter) historyList.getAdapter();
			String path = Environment.getExternalStorageDirectory()
					+ File.separator + "driverplus"
					+ File.separator + "dataexport";
			File file = new File(path);
			file.mkdirs();
			// The CSV file is labelled with the name of the vehicle stored for the current index.
			int veh = appData.getCurrentIndex();
			DriverDatabase dbHelper = new DriverDatabase(
					ActivityHisParts.this);
			Member currentMember = dbHelper.getVehicle(veh);
			// Trims a copy so the adapter keeps its header rows; after the two removals, an empty
			// copy means there are no parts to export.
			List<Ride> parts = new ArrayList<Ride>(adapter.getItems());
			// drop the two header rows before exporting
			parts.remove(0);
			parts.remove(0);

			if (parts.size() > 0) {
				CsvExporter exporter = new CsvExporter(this, getSupportFragmentManager());
				exporter.exportPartsCsv(path, parts, currentMember.getName());
			} else {
				MessageDialog messageDialogFragment = MessageDialog
						.newResourceMessageNoClose(R.string.app_name,
								R.string.msg_error_save_csv_empty);
				messageDialogFragment.show(getSupportFragmentManager(),
						"msgnotice");
			}
			break;
		case R.id.action_edit_remind:
			HistoryAdapter hisAdapter = (HistoryAdapter) historyList
					.getAdapter();
			// Three or more items means at least one parts row after the two headers. With only
			// the headers, a short toast is shown instead of the dialog.
			if (hisAdapter != null && hisAdapter.getItems().size() >= 3) {

				PartsListDialog listDialog = PartsListDialog
						.newInstance(appData.getCurrentIndex());
				listDialog.show(getSupportFragmentManager(), "dialogremindparts");
			} else {
				Toast.makeText(this, getString(R.string.msg_notice_notparts),
						Toast.LENGTH_SHORT).show();
			}
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	/**
	 * getLong yields 0 for a missing key, so only positive saved times overwrite the application's
	 * values.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		long dayBegin = savedInstanceState.getLong("dayBegin");
		long dayEnd = savedInstanceState.getLong("dayEnd");
		if (dayBegin > 0) {
			appData.setStartTime(dayBegin);
		}
		if (dayEnd > 0) {
			appData.setEndTime(dayEnd);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Initiate adapter and display list
		List<Ride> data = new ArrayList<Ride>();
		Ride rowTitle = new Ride(0);
		Ride rowColumn = new Ride(1);
		data.add(rowTitle);
		data.add(rowColumn);
		// dbHelper is normally set in onCreate; this only creates one if it is still null.
		if (dbHelper == null) {
			dbHelper = new DriverDatabase(this);
		}
		List<Ride> rideList = dbHelper.getPartsBillsByVehicle(appData
				.getCurrentIndex());
		data.addAll(rideList);
		HistoryAdapter roadsAdapter = new HistoryAdapter(
				ActivityHisParts.this, data, 3);
		historyList.setAdapter(roadsAdapter);

	}

	/**
	 * Stores the start and end times under the keys that onRestoreInstanceState reads.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("dayBegin", appData.getStartTime());
		outState.putLong("dayEnd", appData.getEndTime());
	}
	
	// keep the list above the footer by using the footer's height as bottom margin
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) historyList.getLayoutParams();
		DriverUtils.logInfo("measureheight li footer "+footerLayout.getMeasuredHeight());

		// The footer height is measured by the time the window gains focus; before a layout pass
		// it would read 0.
		linearParams.bottomMargin = footerLayout.getMeasuredHeight();
		
	}
}
