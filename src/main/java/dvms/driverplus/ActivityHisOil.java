/*
 * Shows the current vehicle's oil bills in a list that starts with two header rows, built as new
 * Trip(0) and new Trip(1). The user can select all data rows, delete the selected ones from the
 * oil bill table, export the list to CSV or edit the oil reminder. onResume rebuilds the adapter
 * from the database each time the activity comes forward. The select and delete listeners work on
 * the adapter's own Trip objects, and deletion rebuilds the list with fresh header rows, which the
 * export step relies on when it drops the first two entries. Start and end times held by the
 * application object are saved with instance state, restored and reset to 0 on destroy.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

import dvms.driverplus.adapter.OilHisAdapter;
import dvms.driverplus.database.DriverDatabase;
import dvms.driverplus.dialog.MessageDialog;
import dvms.driverplus.dialog.OilReminderFragment;
import dvms.driverplus.model.AppData;
import dvms.driverplus.model.Member;
import dvms.driverplus.model.Trip;
import dvms.driverplus.places.CsvExporter;
import dvms.driverplus.util.AdHelper;
import dvms.driverplus.util.DriverUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ActivityHisOil extends AppCompatActivity {
	private ListView historyList;
	private DriverDatabase dbHelper;
	private AppData appData;
	private int apiLevel;
	private AdView adView;
	private ImageView closeAdButton;
	private LinearLayout footerLayout;
	private TextView totalText;
	private Button deleteButton;
	private Button selectAllButton;

	/**
	 * Marks every row whose kind is 2 as selected and leaves the two header rows untouched. It
	 * then logs each row's flag and redraws the list. The flag is stored on the Trip objects
	 * themselves, which is where the delete listener reads it.
	 */
	OnClickListener selectAllListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			DriverUtils.logInfo("click All");
			OilHisAdapter oilHisAdapter = (OilHisAdapter) historyList
					.getAdapter();
			List<Trip> dataList = oilHisAdapter.getRecords();
			for (Trip trip : dataList) {
				if (trip.getKind() == 2) {
					trip.setSelected(true);
				}
			}
			for (int i = 0; i < dataList.size(); i++) {
				DriverUtils.logInfo("***" + dataList.get(i).isSelected()
						+ "***");
			}
			oilHisAdapter.notifyDataSetChanged();
		}
	};
	/**
	 * Walks the rows from index 2, which skips the headers, and splits rows of kind 2 into kept
	 * and selected ones. It deletes the selected ones from tab_bill_oil by id and shows the kept
	 * ones. Example: [title, column, A(selected), B] deletes A's id and shows [new title, new
	 * column, B].
	 */
	OnClickListener deleteListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			OilHisAdapter hisAdapter = (OilHisAdapter) historyList.getAdapter();
			List<Trip> dataList = hisAdapter.getRecords();
			List<Trip> unselectDataList = new ArrayList<Trip>();
			List<Trip> selectDataList = new ArrayList<Trip>();
			// New title and column rows head the rebuilt list, so indices 0 and 1 stay header rows
			// for the adapter and for the CSV export.
			unselectDataList.add(new Trip(0));
			unselectDataList.add(new Trip(1));
			for (int i = 2; i < dataList.size(); i++) {
				Trip trip = dataList.get(i);
				if (trip.getKind() == 2) {
					if (!trip.isSelected()) {
						unselectDataList.add(trip);
					} else {
						selectDataList.add(trip);
					}
				}
			}

			// With nothing selected no database call is made, but the list is still rebuilt from
			// the kept rows.
			if (selectDataList.size() > 0) {
				String[] idsArr = new String[selectDataList.size()];

				for (int j = 0; j < idsArr.length; j++) {
					// A row is identified in the table by its id, passed
					// as text.
					idsArr[j] = selectDataList.get(j).getId() + "";
				}
				int deletedNumber = dbHelper.deleteRows(
						"tab_bill_oil", idsArr);
				DriverUtils.logInfo("so dong OIL da xoa = " + deletedNumber);
			}
			// The adapter's old list is emptied before it takes the new one, so only the kept rows
			// remain in view.
			dataList.clear();
			hisAdapter.setRecords(unselectDataList);
			hisAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Finds the list, footer and buttons in the inflated layout and wires the two listeners. Ad
	 * views are looked up only when a network connection is reported, so otherwise adView stays
	 * null, which the lifecycle methods check.
	 */
	private void initViews() {
		historyList = (ListView) findViewById(R.id.his_oil_lv);
		footerLayout = (LinearLayout) findViewById(R.id.his_oil_footer);
		totalText = (TextView) findViewById(R.id.his_oil_total);
		deleteButton = (Button) findViewById(R.id.his_oil_del);
		selectAllButton = (Button) findViewById(R.id.his_oil_all);

		selectAllButton.setOnClickListener(selectAllListener);

		deleteButton.setOnClickListener(deleteListener);
		if (DriverUtils.isNetworkConnected(this)) {
			adView = AdHelper.showBanner(ActivityHisOil.this);
			// The close icon is revealed only once a banner has loaded; onAdLoaded reads
			// closeAdButton, which is assigned just below in the same branch.
			adView.setAdListener(new AdListener() {

				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					DriverUtils.logInfo("Load ads OK kekekekekekek");
					closeAdButton.setVisibility(View.VISIBLE);
				}
			});
			closeAdButton = (ImageView) findViewById(R.id.btn_close_adView);
			closeAdButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Hides both the banner and the close icon itself, passed in as v.
					adView.setVisibility(View.GONE);
					v.setVisibility(View.GONE);

				}
			});

			AdsSmall adsSmall = (AdsSmall) findViewById(R.id.ads_small);
			Button btnClose = (Button) findViewById(R.id.ad_btn_close);
			DriverUtils.showAdsWithButton(this, adsSmall, btnClose);
		}
	}

	/**
	 * Update total and show in footer textview
	 */
	public void updateTotal(List<Trip> dataList) {
		// Adds getPrice for each selected row. Example: selected bills of 50000 and 20000 give
		// 70000, which is shown through DriverUtils.formatNumber.
		double sum = 0;
		for (int i = 0; i < dataList.size(); i++) {
			if (dataList.get(i).isSelected()) {
				// Only selected rows add their price. An empty list or one with nothing
				// selected shows 0 in the number format.
				sum += dataList.get(i).getPrice();
			}
		}
		totalText.setText("" + DriverUtils.formatNumber(sum));
	}

	/**
	 * Applies the saved language before inflating the layout. It titles the action bar with the
	 * vehicle name plus the oil label when the current index is above zero, otherwise with the oil
	 * label alone.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DriverUtils.applySavedLanguage(this);
		setContentView(R.layout.oil_layout_his);
		appData = (AppData) getApplicationContext();
		int vehNo = appData.getCurrentIndex();
		//Neu vehNo > 0 thi lay ten xe dang chon
		if (vehNo > 0) {
			String vehName = new DriverDatabase(this).getVehicleName(vehNo);
			vehName = vehName + " - " + getString(R.string.label_oil);
			DriverUtils.setupActionBarTitle(this, getSupportActionBar(), vehName);
		} else {
			DriverUtils.setupActionBarResTitle(this, getSupportActionBar(),
					R.string.label_oil);
		}
		// initViews must run after setContentView, since it looks up views in the inflated layout.
		initViews();
		// apiLevel is kept for onCreateOptionsMenu, which chooses a menu resource by the same API
		// 9/10 test.
		apiLevel = Build.VERSION.SDK_INT;
		if (apiLevel == Build.VERSION_CODES.GINGERBREAD || apiLevel == Build.VERSION_CODES.GINGERBREAD_MR1) {
			DriverUtils.logInfo("Run API <= 10");
		} else {
			DriverUtils.logInfo("Run API > 10");
			DriverUtils.disablePermanentMenuKey(ActivityHisOil.this);
		}
	}

	/**
	 * Inflates the API 9/10 menu on those versions and the standard history menu elsewhere, then
	 * retitles the item at index 1 as the oil reminder action; both resources need at least two
	 * items for getItem(1).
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
		menuItem.setTitle(R.string.action_edit_remind_oil);
		return true;
	}

	/**
	 * Resets the application's start and end times to 0 and destroys the banner when one was
	 * created.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		appData.setStartTime(0);
		appData.setEndTime(0);
		if (adView != null) {
			adView.destroy();
		}
	}

	/**
	 * Handles home, CSV export and reminder editing; each case breaks out to the superclass call,
	 * whose result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int vehNo = appData.getCurrentIndex();
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_export_csv:
			OilHisAdapter adapter = (OilHisAdapter) historyList.getAdapter();
			// Export folder driverplus/dataexport under external storage; mkdirs also creates
			// missing parents.
			String path = Environment.getExternalStorageDirectory()
					+ File.separator + "driverplus"
					+ File.separator + "dataexport";
			File file = new File(path);
			file.mkdirs();
			DriverDatabase dbHelper = new DriverDatabase(ActivityHisOil.this);
			Member currentMember = dbHelper.getVehicle(vehNo);
			// Removing the header rows from a copy leaves the adapter's list, and the view,
			// unchanged.
			List<Trip> oils = new ArrayList<Trip>(adapter.getRecords());
			// drop the two header rows before exporting
			oils.remove(0);
			oils.remove(0);

			// Only data rows remain here; an empty history shows an error dialog instead of
			// writing a file.
			if (oils.size() > 0) {
				CsvExporter oilExporter = new CsvExporter(
						ActivityHisOil.this, getSupportFragmentManager());
				oilExporter.exportOilCsv(path, oils, currentMember.getName());
			} else {
				MessageDialog messageDialogFragment = MessageDialog
						.newResourceMessageNoClose(R.string.app_name,
								R.string.msg_error_save_csv_empty);
				messageDialogFragment.show(getSupportFragmentManager(),
						"msgnotice");
			}
			break;
		case R.id.action_edit_remind:
			// The reminder dialog receives the reminder label and the current vehicle index.
			OilReminderFragment reminderFragment = OilReminderFragment
					.newInstance(getString(R.string.label_remind_oil),
							vehNo);
			reminderFragment.show(getSupportFragmentManager(), "dialogremindoil");
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Pauses the banner along with the activity; onResume resumes it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (adView != null) {
			adView.pause();
		}
	}

	/**
	 * Bundle.getLong returns 0 for a missing key, so the > 0 checks keep the application's current
	 * times when nothing was saved.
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
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
		// Initiate adapter and display list
		List<Trip> data = new ArrayList<Trip>();
		Trip rowTitle = new Trip(0);
		Trip rowColumn = new Trip(1);
		data.add(rowTitle);
		data.add(rowColumn);
		// dbHelper is created here on first resume and is the instance the delete listener later
		// uses.
		if (dbHelper == null) {
			dbHelper = new DriverDatabase(this);
		}
		List<Trip> tripList = dbHelper.getOilBillsByVehicle(appData
				.getCurrentIndex());
		data.addAll(tripList);
		OilHisAdapter roadsAdapter = new OilHisAdapter(ActivityHisOil.this,
				data, 3);
		historyList.setAdapter(roadsAdapter);

	}

	/**
	 * Saves the start and end times under the keys that onRestoreInstanceState reads back after
	 * recreation.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("dayBegin", appData.getStartTime());
		outState.putLong("dayEnd", appData.getEndTime());
	}

	// keep the list above the footer by using the footer's height as bottom margin
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) historyList
				.getLayoutParams();
		DriverUtils.logInfo("measureheight li footer "
				+ footerLayout.getMeasuredHeight());

		// getMeasuredHeight is non-zero only after a layout pass, which has run by the time the
		// window gains focus.
		linearParams.bottomMargin = footerLayout.getMeasuredHeight();

	}
}
