/*
 * Records a parts purchase for a vehicle. The form collects name, quantity, price, note, purchase
 * date and time, the vehicle and optional date or distance reminders, then validates them and
 * writes them through DriverDatabase. onCreate creates the store and reads the app data before
 * initViews wires each listener. On its first showing, onResume fills the date and time with the
 * current moment, and on every showing it selects the app's current vehicle. The picker listeners
 * update the year, month, day, hour and minute fields and the vehicle tag, and the save listener
 * later reads them all.
 */
package dvms.driverplus;

import ads.lib.AdsSmall;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import dvms.driverplus.database.DriverDatabase;
import dvms.driverplus.dialog.DatePickerFragment;
import dvms.driverplus.dialog.VehicleChooserDialog;
import dvms.driverplus.dialog.MessageDialog;
import dvms.driverplus.listener.UiUpdateListener;
import dvms.driverplus.model.AppData;
import dvms.driverplus.model.Member;
import dvms.driverplus.model.NumberFormatWatcher;
import dvms.driverplus.model.Ride;
import dvms.driverplus.util.DriverUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ActivityParts extends AppCompatActivity implements UiUpdateListener {
	private TextView dateView, timeView, vehicleChoiceView,
			reminderDateView, copyrightView;
	private Button saveButton;
	private EditText nameInput, quantityInput, priceInput,
			noteInput, kmInput;
	private CheckBox dateCheck, kmCheck;
	private ScrollView scrollView;
	private AppData appData;
	private DriverDatabase dataStore;
	/**
	 * keyboardVisible holds the keyboard state from the last layout pass in watchKeyboard.
	 * keepBottomMargin is only read there and is never assigned in this class.
	 */
	private boolean keyboardVisible, keepBottomMargin;

	/** date and time */
	private int year = -1, month = -1, day = -1, hour = -1, minute = -1;
	/**
	 * The save listener reads these flags to decide which reminder fields must be filled and
	 * stored; checkChangeListener overwrites them whenever a checkbox changes.
	 */
	private boolean remindDateEnabled = true, remindKmEnabled = false;

	/**
	 * Opens a date picker seeded with the stored year, month and day, so it reopens on the last
	 * chosen date rather than today.
	 */
	private View.OnClickListener dateClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			DatePickerDialog datePickerDialog = new DatePickerDialog(
					ActivityParts.this, new DatePickerDialog.OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker view, int y, int m,
								int d) {
							// The picker's month is zero-based, so only the text adds 1. For
							// example m=8 and d=5 show "-09-05", while month keeps 8 for the later
							// Calendar.set.
							String sd = (d < 10 ? "0" : "") + d;
							String sm = (m + 1 < 10 ? "0" : "") + (m + 1);
							dateView.setText(y + "-" + sm + "-" + sd);
							year = y;
							month = m;
							day = d;
						}
					}, year, month, day);// set date picker same stored date
			datePickerDialog.setIcon(R.drawable.ic_launcher);
			datePickerDialog.setTitle(R.string.title_date);
			datePickerDialog.show();
		}
	};

	private View.OnClickListener timeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			TimePickerDialog timePickerDialog = new TimePickerDialog(
					ActivityParts.this, new TimePickerDialog.OnTimeSetListener() {

						@Override
						public void onTimeSet(TimePicker tp, int h, int m) {
							hour = h;
							minute = m;
							// Hours and minutes are zero-padded, so h=7 and m=4 display as
							// "07:04". The dialog is created in 24-hour mode.
							String sh = h < 10 ? ("0" + h) : (h + "");
							String sm = (m < 10 ? "0" : "") + m;
							timeView.setText(sh + ":" + sm);
						}
					}, hour, minute, true); // set time picker same current
											// time
			timePickerDialog.setIcon(R.drawable.ic_launcher);
			timePickerDialog.setTitle(R.string.title_time);
			timePickerDialog.show();
		}
	};

	/**
	 * One listener serves both checkboxes and tells them apart by reference. Unchecking a box
	 * disables its input and clears its hint.
	 */
	private CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (buttonView == dateCheck) {
				remindDateEnabled = isChecked;
				if (isChecked) {
					reminderDateView.setEnabled(true);
					reminderDateView.setHint(R.string.label_remind_date);
				} else {
					reminderDateView.setEnabled(false);
					reminderDateView.setHint("");
				}

			} else if (buttonView == kmCheck) {
				remindKmEnabled = isChecked;
				if (isChecked) {
					kmInput.setEnabled(true);
					// unit 1: km, unit 2: miles
					if (appData.getDistanceUnit() == 1) {
						kmInput.setHint(R.string.label_remind_km);
					} else if (appData.getDistanceUnit() == 2) {
						kmInput.setHint(R.string.label_remind_miles);
					}

				} else {
					kmInput.setEnabled(false);
					kmInput.setHint("");
				}
			}
		}
	};

	/**
	 * The activity is passed in as the listener, so the chosen vehicle comes back through
	 * onVehicleChosen.
	 */
	private View.OnClickListener vehicleClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			VehicleChooserDialog chooserFragment = VehicleChooserDialog.newInstance();
			chooserFragment.setListener(ActivityParts.this);
			chooserFragment.show(ActivityParts.this.getSupportFragmentManager(), "choosevec");
		}
	};

	private View.OnClickListener reminderClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Only reminderDateView opens a picker, and DatePickerFragment receives the view
			// itself to fill in.
			if (v == reminderDateView) {
				DriverUtils.logInfo("click to choose Date");
				// date time to choose
				DatePickerFragment.newInstance(reminderDateView).show(
						ActivityParts.this.getSupportFragmentManager(), "reminddate");
			} else if (v == kmInput) {
				DriverUtils.logInfo("click to choose KM");

			}
		}
	};

	/**
	 * The button is disabled first so repeated taps cannot insert twice. Each failure path
	 * re-enables it, and on success it stays disabled behind a dialog built with
	 * newTextMessageClosable.
	 */
	private View.OnClickListener saveClickListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			v.setEnabled(false);
			// check if empty name
			String name = nameInput.getText().toString();
			String numOf = quantityInput.getText().toString();
			// Commas are removed so a grouped value such as "1,250.5" parses as 1250.5.
			String price = priceInput.getText().toString().replace(",", "");
			String note = noteInput.getText().toString();
			// The tag is set by onVehicleChosen or onResume. A missing tag becomes 0, which the
			// idVec check below rejects.
			Object vehicleTag = vehicleChoiceView.getTag(R.id.TAG_ID);
			int idVec = vehicleTag != null ? (Integer) vehicleTag : 0;

			// Errors accumulate so one dialog lists every problem. An empty name and an empty
			// price give two lines, and trim drops the final newline.
			String errorMsg = "";
			if (name.equalsIgnoreCase("")) {
				errorMsg += getString(R.string.msg_error_name) + "\n";
			}
			if (numOf.equalsIgnoreCase("")) {
				errorMsg += getString(R.string.msg_error_numof) + "\n";
			}
			if (price.equalsIgnoreCase("")) {
				errorMsg += getString(R.string.msg_error_price) + "\n";
			}
			if (remindDateEnabled
					&& reminderDateView.getText().toString()
							.equalsIgnoreCase("")) {
				errorMsg += getString(R.string.msg_error_checkDate) + "\n";
			}
			if (remindKmEnabled
					&& kmInput.getText().toString().equalsIgnoreCase("")) {
				errorMsg += getString(R.string.msg_error_checkKM) + "\n";
			}
			if (idVec <= 0) {
				errorMsg += getString(R.string.msg_error_none_idvec);
			}
			// step 2 if valid -> save
			if (!errorMsg.equalsIgnoreCase("")) {
				MessageDialog.newTextMessage(R.string.app_name, errorMsg.trim()).show(
						getSupportFragmentManager(), "msgerror");
				v.setEnabled(true);
			} else {
				// A value that fails to parse is left at 0 and saving continues. For example,
				// quantity "2.5" fails Integer.parseInt and is stored as 0.
				int iNumof = 0;
				double dPrice = 0;

				try {
					iNumof = Integer.parseInt(numOf);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				try {
					dPrice = Double.parseDouble(price);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				Ride bill = new Ride(2);
				bill.setPartName(name);
				bill.setNote(note);
				bill.setQuantity(iNumof);
				bill.setPrice(dPrice);
				// date time
				Calendar calendar = Calendar.getInstance();
				// onResume fills these fields before any click, so they hold either the current
				// moment or the pickers' choice. Seconds and milliseconds are zeroed.
				calendar.set(year, month, day, hour, minute, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				bill.setDate(calendar);

				// check remind date
				long dateReminder = 0;
				if (remindDateEnabled) {
					// The reminder moment is read as a long from the view's tag, not parsed from
					// its displayed text.
					dateReminder = (Long) reminderDateView.getTag(R.id.TAG_CHOOSE_DATE);
				}
				// check remind km
				double kmReminder = 0;
				if (remindKmEnabled) {
					try {
						// Text that does not parse is refused with the km error, and nothing is
						// saved.
						kmReminder = Double.parseDouble(kmInput.getText()
								.toString());
					} catch (Exception e) {
						e.printStackTrace();
						MessageDialog.newTextMessage(R.string.app_name, getString(R.string.msg_error_checkKM)).show(
								getSupportFragmentManager(), "msgerror");
						v.setEnabled(true);
						return;
					}
				}
				// check unit
				if (remindDateEnabled || remindKmEnabled) {
					if (appData.getDistanceUnit() == 2) {
						kmReminder = DriverUtils.milesToKm(kmReminder);
					}
					// updateLastPartsRecord runs before the new bill is inserted, and only its
					// return value is logged.
					DriverUtils.logInfo("Update reminder is "
							+ dataStore.updateLastPartsRecord(idVec, kmReminder, dateReminder));
				}
				bill.setMilestone(kmReminder);

				// log database test
				DriverUtils.logError("parts id " + bill.getId());
				DriverUtils.logError("parts idVec " + idVec);
				DriverUtils.logError("parts getName " + bill.getPartName());
				DriverUtils.logError("parts getNote " + bill.getNote());
				DriverUtils.logError("parts getPrice " + bill.getPrice());
				DriverUtils.logError("parts getNumOf " + bill.getQuantity());
				DriverUtils.logError("parts setKmMilestone " + bill.getMilestone());
				DriverUtils.logError("parts getStrDate "
						+ DriverUtils.formatDate(bill.getDate().getTime(),
								"yyyy-MM-dd\nHH:mm"));
				// A negative id means the insert failed, and the button is re-enabled so the user
				// can retry.
				long idBill = dataStore.insertPartsBill(bill, idVec);
				if (idBill < 0) {
					MessageDialog.newTextMessage(
							R.string.app_name,
							getString(R.string.msg_notice_bill_parts_faile))
							.show(getSupportFragmentManager(), "msgnotice");
					v.setEnabled(true);
				} else {
					// The maintenance entry is written only after a successful insert and uses the
					// new bill id. Reminders that are off pass 0.
					dataStore.insertMaintenancePart(idVec, dateReminder, kmReminder, idBill);
					MessageDialog messageDialogFragment2 = MessageDialog
							.newTextMessageClosable(R.string.app_name, getString(R.string.msg_notice_bill_parts_success), true);
					messageDialogFragment2.show(getSupportFragmentManager(), "msgnotice");
				}
			}
		}
	};

	/**
	 * Reads appData for the distance unit, so appData must be assigned before this runs, as
	 * onCreate does.
	 */
	private void initViews() {
		dateView = (TextView) findViewById(R.id.ed_parts_date);
		timeView = (TextView) findViewById(R.id.ed_parts_hours);
		dateView.setOnClickListener(dateClickListener);
		timeView.setOnClickListener(timeClickListener);
		nameInput = (EditText) findViewById(R.id.ed_parts_name);
		quantityInput = (EditText) findViewById(R.id.ed_parts_numof);
		priceInput = (EditText) findViewById(R.id.ed_parts_price);
		priceInput.addTextChangedListener(new NumberFormatWatcher(priceInput));
		noteInput = (EditText) findViewById(R.id.ed_parts_note);
		kmInput = (EditText) findViewById(R.id.parts_reminder_ed_km);
		reminderDateView = (TextView) findViewById(R.id.parts_reminder_ed_date);
		reminderDateView.setOnClickListener(reminderClickListener);
		vehicleChoiceView = (TextView) findViewById(R.id.ed_parts_choice);
		vehicleChoiceView.setOnClickListener(vehicleClickListener);
		saveButton = (Button) findViewById(R.id.parts_btn_save);
		saveButton.setOnClickListener(saveClickListener);
		// checkbox listener
		dateCheck = (CheckBox) findViewById(R.id.parts_check_date);
		kmCheck = (CheckBox) findViewById(R.id.parts_check_km);
		dateCheck.setOnCheckedChangeListener(checkChangeListener);
		kmCheck.setOnCheckedChangeListener(checkChangeListener);
		copyrightView = (TextView) findViewById(R.id.tv_copyright);
		scrollView = (ScrollView) findViewById(R.id.parts_scroll);
		// change remind by unit
		if (appData.getDistanceUnit() == 1) {
			kmCheck.setText(R.string.label_remind_follow_km);
		} else if (appData.getDistanceUnit() == 2) {
			kmCheck.setText(R.string.label_remind_follow_mile);
		}
		// The ad and its close button are set up only when a network connection is present.
		if (DriverUtils.isNetworkConnected(this)) {
			AdsSmall ads = (AdsSmall) findViewById(R.id.ads_small);
			Button close = (Button) findViewById(R.id.ad_btn_close);
			DriverUtils.showAdsWithButton(this, ads, close);
		}
	}

	/**
	 * Stores the vehicle id in the view's tag, where the save listener reads it.
	 */
	@Override
	public void onVehicleChosen(String strNameVec, int idVec) {
		vehicleChoiceView.setText(strNameVec);
		vehicleChoiceView.setTag(R.id.TAG_ID, idVec);
	}

	/**
	 * On each layout pass, compares the root view's height with the content view's height. A
	 * difference above 100 pixels is treated as the keyboard being open. The scroll view's bottom
	 * margin is zeroed only on the change from hidden to shown, and only when keepBottomMargin is
	 * true.
	 */
	public void watchKeyboard() {
		final View activityRootView = getWindow().getDecorView().findViewById(
				android.R.id.content);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					public void onGlobalLayout() {
						int heightDiff = activityRootView.getRootView()
								.getHeight() - activityRootView.getHeight();
						if (heightDiff > 100) { // height diff is likely due to a keyboard
							if (!keyboardVisible && keepBottomMargin) {
								((RelativeLayout.LayoutParams) scrollView.getLayoutParams()).bottomMargin = 0;
							}
							keyboardVisible = true;
						} else if (keyboardVisible) {
							if (!keepBottomMargin) {
							}
							keyboardVisible = false;
						}
					}
				});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DriverUtils.applySavedLanguage(this);
		setContentView(R.layout.parts_layout_form);
		DriverUtils.setupActionBarResTitle(this, getSupportActionBar(),
				R.string.label_parts);
		// dataStore and appData must be set before initViews and before any listener runs, since
		// both are read there.
		dataStore = new DriverDatabase(this);
		appData = (AppData) getApplicationContext();
		initViews();
		watchKeyboard();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Home closes the activity, and the event is still passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public void onResume() {
		super.onResume();
		// -1 marks the first resume. Later resumes keep the date and time the user picked.
		if (year == -1) {
			Calendar calendar = Calendar.getInstance();
			year = calendar.get(Calendar.YEAR);
			month = calendar.get(Calendar.MONTH);
			day = calendar.get(Calendar.DAY_OF_MONTH);
			hour = calendar.get(Calendar.HOUR_OF_DAY);
			minute = calendar.get(Calendar.MINUTE);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			dateView.setText(sdf.format(calendar.getTime()));
			sdf.applyPattern("HH:mm");
			timeView.setText(sdf.format(calendar.getTime()));
		}

		// A non-negative current index reloads that vehicle on every resume, replacing one picked
		// in the chooser dialog.
		if (appData.getCurrentIndex() >= 0) {
			DriverDatabase driverDatabase = new DriverDatabase(this);
			Member member = driverDatabase.getVehicle(appData.getCurrentIndex());
			vehicleChoiceView.setText(member.getName() + " - " + member.getRegNumber());
			vehicleChoiceView.setTag(R.id.TAG_ID, appData.getCurrentIndex());
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
	
}
