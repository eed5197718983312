/*
 * Records an oil-change bill for a vehicle: the user picks a date and time, enters the odometer
 * reading, oil type, price and note, and can turn on reminders by date and by distance. On save,
 * the entries are checked, distances are turned into kilometres, and the odometer must be above
 * the vehicle's stored reading. Then a kind-2 Trip is built, the reminder is passed to the
 * session, the bill is inserted, and the vehicle's reading, maintenance reminder and oil-type list
 * are updated. onResume reloads the oil-type suggestions, fills in the current date and time only
 * once, and preselects the vehicle at AppData's current index. An optional banner ad and a
 * keyboard watcher move the scroll view's bottom margin so the form stays visible.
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
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

import dvms.driverplus.dialog.DatePickerFragment;
import dvms.driverplus.dialog.VehicleChooserDialog;
import dvms.driverplus.dialog.MessageDialog;
import dvms.driverplus.database.DriverDatabase;
import dvms.driverplus.listener.UiUpdateListener;
import dvms.driverplus.model.AppData;
import dvms.driverplus.model.Member;
import dvms.driverplus.model.NumberFormatWatcher;
import dvms.driverplus.model.Trip;
import dvms.driverplus.util.AdHelper;
import dvms.driverplus.util.DriverUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class ActivityOil extends AppCompatActivity implements UiUpdateListener {

	/**
	 * Unit codes compared with appData.getDistanceUnit(); any other value gets none of the
	 * unit-specific handling below.
	 */
	private static final int UNIT_KM = 1;
	private static final int UNIT_MILES = 2;
	/**
	 * Kind code passed to the Trip constructor for this bill.
	 */
	private static final int TRIP_KIND_BILL = 2;

	private TextView dateText, timeText;
	private EditText milestoneEdit, priceEdit, noteEdit;
	private AutoCompleteTextView typeEdit;
	private Button saveButton;
	private TextView copyrightText, vehicleChoice, remindDateText;
	private CheckBox remindDateCheck, remindKmCheck;
	private EditText remindKmEdit;
	/**
	 * These start with the date reminder on and the distance reminder off; only
	 * checkChangeListener changes them, and the save handler reads them to decide which reminder
	 * fields to check.
	 */
	private boolean remindDateOn = true, remindKmOn = false;
	
	/**
	 * -1 means "not chosen yet"; onResume fills in the current date and time only while year is
	 * -1, so a user's picks survive a pause and resume. month uses Calendar's zero-based
	 * numbering.
	 */
	private int year = -1, month = -1, day = -1;
	private int hour = -1, minute = -1;
	private DriverDatabase oilDao;
	private AppData appData;
	private List<String> oilTypes;
	private AdView adView;
	private ImageView adCloseButton;
	private ScrollView scrollView;
	/**
	 * keyboardShown holds the last detected keyboard state so watchKeyboard acts only when it
	 * changes; adLoaded allows margin changes only once a banner is actually shown.
	 */
	private boolean keyboardShown, adLoaded;
	
	private View.OnClickListener dateClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// The dialog opens on the stored date, which onResume sets to today at first.
			DatePickerDialog datePicker = new DatePickerDialog(ActivityOil.this, new DatePickerDialog.OnDateSetListener() {
				
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear,
						int dayOfMonth) {
					
					String day = dayOfMonth < 10 ? "0" + dayOfMonth : "" + dayOfMonth;
					// The picker's month is zero-based, so one is added for display and taken off
					// again when stored; March arrives as 2, is shown as "03", and is stored as 2.
					monthOfYear += 1;
					String month = monthOfYear < 10 ? "0" + monthOfYear : "" + monthOfYear;					
					dateText.setText(year + "-" + month + "-" + day);
					ActivityOil.this.year = year;
					ActivityOil.this.month = monthOfYear - 1;
					ActivityOil.this.day = dayOfMonth;
				}
			}, year, month, day);
			datePicker.setIcon(R.drawable.ic_launcher);
			datePicker.setTitle(R.string.title_date);
			datePicker.show();
							
		}
	};
	
	private View.OnClickListener timeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			TimePickerDialog timePicker = new TimePickerDialog(ActivityOil.this,
					new TimePickerDialog.OnTimeSetListener() {

						@Override
						public void onTimeSet(TimePicker view, int hourOfDay,
								int minuteOfDay) {
							// The locals declared below hide the fields, so the fields are set
							// first; 9:05 is shown as "09:05".
							minute = minuteOfDay;
							ActivityOil.this.hour = hourOfDay;
							String hour = hourOfDay < 10 ? "0" + hourOfDay : hourOfDay + "";
							String minute = minuteOfDay < 10 ? "0" + minuteOfDay : "" + minuteOfDay;
							timeText.setText(hour + ":" + minute);
						}
					}, hour, minute, true);
			timePicker.setIcon(R.drawable.ic_launcher);
			timePicker.setTitle(R.string.title_time);
			timePicker.show();
		}
	};
	
	private View.OnClickListener saveClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {			
 			// Disabled to block repeat saves; every early return turns it back on, while a
 			// successful save leaves it disabled.
 			v.setEnabled(false);
			
			String milestoneStr = milestoneEdit.getText().toString();
			String typeStr = typeEdit.getText().toString();
			String priceStr = priceEdit.getText().toString().trim();
			// Grouping commas are stripped so a price shown as 1,250,000 parses as 1250000.
			priceStr = priceStr.replace(",", "");
			String noteStr = noteEdit.getText().toString();
			// the tag stays unset while no vehicle has been chosen
			Object vehicleTag = vehicleChoice.getTag(R.id.TAG_ID);
			int idVec = vehicleTag == null ? 0 : (Integer) vehicleTag;
			
			// Every missing field adds its own line, so the user sees all problems in one dialog;
			// the vehicle message comes last and the message is trimmed before display.
			String errorOnScanningData = "";
			if (milestoneStr.equalsIgnoreCase("")) {
				errorOnScanningData += getString(R.string.msg_error_milestone) + "\n";
			}
			if (typeStr.equalsIgnoreCase("")) {
				errorOnScanningData += getString(R.string.msg_error_type) + "\n";
			}
			if (priceStr.equalsIgnoreCase("")) {
				errorOnScanningData += getString(R.string.msg_error_price) + "\n";
			}
			if (remindDateOn && remindDateText.getText().toString().equalsIgnoreCase("")) {
				errorOnScanningData += getString(R.string.msg_error_checkDate) + "\n";
			}
			if (remindKmOn && remindKmEdit.getText().toString().equalsIgnoreCase("")) {
				errorOnScanningData += getString(R.string.msg_error_checkKM) + "\n";
			}
			if (idVec <= 0) {
				errorOnScanningData += getString(R.string.msg_error_none_idvec);
			}

			if (!errorOnScanningData.equalsIgnoreCase("")) {
				MessageDialog
						.newTextMessage(R.string.app_name,
								errorOnScanningData.trim()).show(
								getSupportFragmentManager(), "msgerror");
				v.setEnabled(true);
				return ;
			}			
			
			double fMilestone = 0;
	
			// A non-numeric reading leaves 0, which then goes into the comparison with the stored
			// reading.
			try {
				fMilestone = Double.parseDouble(milestoneStr);
			} catch (NumberFormatException e2) {
				e2.printStackTrace();
			}

			// Readings are kept in kilometres, so a reading entered in miles is converted before
			// comparing or saving.
			if(appData.getDistanceUnit() == UNIT_KM) {
				// kilometres are stored as entered
				
			} else if(appData.getDistanceUnit() == UNIT_MILES) {
				fMilestone = DriverUtils.milesToKm(fMilestone); //convert to km
				
			}
			
			DriverDatabase myDB = new DriverDatabase(ActivityOil.this);
			// Stored reading for the chosen vehicle, in km, which the new entry must exceed.
			double maxMilestone = myDB.getVehicleMilestone(idVec);
			
			// Equal readings are refused too: with 12000 km stored, entering 12000 fails. In miles
			// mode the stored value is converted back so the message shows it in the user's unit,
			// with the unit string filling both placeholders.
			if (fMilestone <= maxMilestone) {
				String messageFormat = getString(R.string.msg_error_km_less_than);
				
				String unitStr = getString(R.string.label_unit_km);
				if (appData.getDistanceUnit() == UNIT_MILES) {
					unitStr = getString(R.string.hint_miles);
					maxMilestone = DriverUtils.kmToMiles(maxMilestone);
				}
				messageFormat = String.format(messageFormat, unitStr, maxMilestone+"", unitStr);
				
				MessageDialog
						.newTextMessageClosable(R.string.app_name, messageFormat, false).show(
								getSupportFragmentManager(), "msgnotice");
				
				v.setEnabled(true);
				return ;
			}
			
			double fPrice = 0;

			try {
				// An unparseable price is saved as 0 rather than refused.
				fPrice = Double.parseDouble(priceStr);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			
			Trip trip = new Trip(TRIP_KIND_BILL);
			trip.setMilestone(fMilestone);
			trip.setOilType(typeStr);
			trip.setNote(noteStr);
			trip.setPrice(fPrice);
			trip.setVehicleId(idVec);
			
			// Joins the chosen date and time, with seconds and milliseconds zeroed so the stored
			// time is exact to the minute.
			Calendar calendar = Calendar.getInstance();
			calendar.set(year, month, day, hour, minute, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			trip.setDate(calendar);
			
			
			long chosenDayToRemindAsABackup = 0;
			// The cast needs a Long tag on remindDateText; the earlier check only ensures the
			// field's text is not empty.
			if(remindDateOn)
			chosenDayToRemindAsABackup = (Long) remindDateText.getTag(R.id.TAG_CHOOSE_DATE);
			
			double chosenMilestoneToRemindAsABackup = 0;
			if(remindKmOn) {
			try {
				chosenMilestoneToRemindAsABackup = Double.parseDouble(remindKmEdit.getText().toString());
			}catch(Exception e ) {
				e.printStackTrace();
				// An unparseable reminder distance is refused with the km error, and nothing is saved.
				MessageDialog
						.newTextMessage(R.string.app_name,
								getString(R.string.msg_error_checkKM)).show(
								getSupportFragmentManager(), "msgerror");
				v.setEnabled(true);
				return ;
			}
			}
			
			// The reminder distance is converted to km like the reading; a result above zero
			// counts as success, and that result is only logged.
			if(remindDateOn || remindKmOn) {
				
				if(appData.getDistanceUnit() == UNIT_MILES) {
					chosenMilestoneToRemindAsABackup = DriverUtils.milesToKm(chosenMilestoneToRemindAsABackup);
				}
				
				boolean ok = appData.getSession().updateLastOilRecord(idVec, chosenMilestoneToRemindAsABackup, chosenDayToRemindAsABackup) > 0;
				DriverUtils.logInfo("Update reminder is " + ok);
			}
			
			
			// Logs the trip's fields at error level before the insert.
			DriverUtils.logError("oil id " + trip.getId());
			DriverUtils.logError("oil idVec " + trip.getVehicleId());
			DriverUtils.logError("oil getMilestone " + trip.getMilestone());
			DriverUtils.logError("oil getNote " + trip.getNote());
			DriverUtils.logError("oil getPrice " + trip.getPrice());
			DriverUtils.logError("oil getStrDate " + DriverUtils.formatDate(trip.getDate().getTime(), "yyyy-MM-dd\nHH:mm"));

			// A negative result means the insert failed; the vehicle's reading is still updated in
			// both branches, and the button is turned back on only after failure.
			long result = myDB.insertOilBill(trip, idVec);
			if (result < 0) {
				appData.getSession().updateVehicleMilestone(idVec, trip.getMilestone());
				MessageDialog
						.newTextMessage(R.string.app_name,
								getString(R.string.msg_notice_bill_oil_faile)).show(
								getSupportFragmentManager(), "msgnotice");
				v.setEnabled(true);
			} else {	
				appData.getSession().updateVehicleMilestone(idVec, trip.getMilestone());
				myDB.updateMaintenanceOil(idVec, chosenDayToRemindAsABackup, chosenMilestoneToRemindAsABackup);
				
				// A new oil type is stored for future suggestions when its trimmed text is not
				// already in the list loaded at onResume; the match is case-sensitive.
				if (oilTypes != null && !oilTypes.contains(trip.getOilType().trim())) {
					myDB.insertTypeOil(trip.getOilType().trim());
				}
				
				MessageDialog
						.newTextMessageClosable(R.string.app_name,
								getString(R.string.msg_notice_bill_oil_success), true).show(
								getSupportFragmentManager(), "msgnotice");
 			}
		}
	};
	/**
	 * Mirrors each checkbox into its flag and enables or disables the matching input, clearing its
	 * hint when off. For an unknown distance unit the field is enabled but gets no hint.
	 */
	private CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(buttonView == remindDateCheck) {
				remindDateOn = isChecked;
				if(isChecked) {
					remindDateText.setEnabled(true);
					remindDateText.setHint(R.string.label_remind_date);
				}else {
					remindDateText.setEnabled(false);
					remindDateText.setHint("");
				}
			}else if(buttonView == remindKmCheck) {
				remindKmOn = isChecked;
				if(isChecked) {
					remindKmEdit.setEnabled(true);
					if(appData.getDistanceUnit() == UNIT_KM) {
						remindKmEdit.setHint(R.string.label_remind_km);
					}else if(appData.getDistanceUnit() == UNIT_MILES) {
						remindKmEdit.setHint(R.string.label_remind_miles);
					}else
						return;
				}else {
					remindKmEdit.setEnabled(false);
					remindKmEdit.setHint("");
				}
			}
		}
	};
	/**
	 * Only the reminder date field opens a picker; the distance field's click is just logged.
	 */
	private View.OnClickListener remindDateClickListener = new View.OnClickListener(){
		
		@Override
		public void onClick(View view) {
			if(view == remindDateText) {
				DriverUtils.logInfo("click to choose Date");
				
				final DatePickerFragment pickerFragment = DatePickerFragment.newInstance(remindDateText);
				pickerFragment.show(getSupportFragmentManager(), "reminddate");

			}else if(view == remindKmEdit){
				//chuc nang chua can
				DriverUtils.logInfo("click to choose KM");
				
			}
		}
	};
	
	/**
	 * The chosen vehicle comes back through onVehicleChosen because this activity is set as the
	 * dialog's listener.
	 */
	private View.OnClickListener vehicleClickListener = new View.OnClickListener(){
		
		@Override
		public void onClick(View view) {
			view.setFocusable(true);
			VehicleChooserDialog dialog = VehicleChooserDialog.newInstance();
			dialog.setListener(ActivityOil.this);
			dialog.show(ActivityOil.this.getSupportFragmentManager(), "choosevec");
		}
	};
	
	/**
	 * Reads appData's distance unit, so appData must be set before this runs, as onCreate does.
	 */
	private void initViews() {

		dateText = (TextView) findViewById(R.id.ed_oil_date);
		timeText = (TextView) findViewById(R.id.ed_oil_hours);
		dateText.setOnClickListener(dateClickListener);
		timeText.setOnClickListener(timeClickListener);

		milestoneEdit = (EditText) findViewById(R.id.ed_oil_milestone);
		typeEdit = (AutoCompleteTextView) findViewById(R.id.ed_oil_type);
		priceEdit = (EditText) findViewById(R.id.ed_oil_price);
		priceEdit.addTextChangedListener(new NumberFormatWatcher(priceEdit));
		  
		remindDateCheck = (CheckBox) findViewById(R.id.oil_check_date);
		remindKmCheck = (CheckBox) findViewById(R.id.oil_check_km);
		remindDateCheck.setOnCheckedChangeListener(checkChangeListener);
		remindKmCheck.setOnCheckedChangeListener(checkChangeListener);
		
		copyrightText = (TextView) findViewById(R.id.tv_copyright);
		scrollView = (ScrollView) findViewById(R.id.oil_scroll);
		
		// Labels and the reading hint follow the user's distance unit; for any other unit they
		// keep their layout text.
		if (appData.getDistanceUnit() == UNIT_KM) {
			remindKmCheck.setText(R.string.label_remind_follow_km);
			milestoneEdit.setHint(String.format(getString(R.string.hint_oil_km), "Km"));

		} else if (appData.getDistanceUnit() == UNIT_MILES) {
			remindKmCheck.setText(R.string.label_remind_follow_mile);
			milestoneEdit.setHint(String.format(getString(R.string.hint_oil_km), getString(R.string.hint_miles)));

		}
		remindDateText = (TextView) findViewById(R.id.oil_reminder_ed_date);
		remindDateText.setOnClickListener(remindDateClickListener);
		remindKmEdit = (EditText) findViewById(R.id.oil_reminder_ed_km);
		vehicleChoice = (TextView) findViewById(R.id.ed_oil_choice);
		vehicleChoice.setOnClickListener(vehicleClickListener);
		
		saveButton = (Button) findViewById(R.id.oil_btn_save);
		saveButton.setOnClickListener(saveClickListener);
		
		noteEdit = (EditText) findViewById(R.id.ed_oil_note);
		  
		// The layout's banner is used unless a network is connected, in which case AdHelper's
		// banner replaces it and gets the listener below.
		adView = (AdView) findViewById(R.id.adView);

		boolean isNetworkConnected = DriverUtils.isNetworkConnected(this);
		if(isNetworkConnected) {
			adView = AdHelper.showBanner(this);
			adView.setAdListener(new AdListener(){
				
				@Override
				public void onAdFailedToLoad(int errorCode) {
					super.onAdFailedToLoad(errorCode);
					
					try {
						 
						 // Without a banner the scroll view needs no bottom gap; an exception
						 // while setting it is ignored.
						 RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
	 					 params.bottomMargin = 0;
	 					 
					}catch(Exception e) {
						
					}
				}
				
				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					
					DriverUtils.logInfo("Load ads OK kekekekekekek");
					
					 RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
 					 // The gap equals the banner's height so the form's last fields are not hidden
 					 // under the ad.
 					 params.bottomMargin = adView.getMeasuredHeight();
 					 adLoaded = true;
				}
			});
			 
			 adCloseButton = (ImageView) findViewById(R.id.btn_close_adView);
			 adCloseButton.setOnClickListener(new View.OnClickListener(){
	
				@Override
				public void onClick(View view) {
					adView.setVisibility(View.GONE);
					view.setVisibility(View.GONE);
					 RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
 					 params.bottomMargin = copyrightText.isShown() ? copyrightText.getMeasuredHeight() : 0;
				}
			 });
			 
			 DriverUtils.showAdsWithButton(this, (AdsSmall) findViewById(R.id.ads_small), (Button)findViewById(R.id.ad_btn_close));
		}	
	}

	/* (non-Javadoc)
	 * @see dvms.driverplus.listener.UiUpdateListener#onVehicleChosen(java.lang.String, int)
	 */
	@Override
	public void onVehicleChosen(String vehicleName, int idVehicle) {
		vehicleChoice.setText(vehicleName);
		// The id stored in the tag is what the save handler reads as the vehicle id.
		vehicleChoice.setTag(R.id.TAG_ID, idVehicle);
	}

	public void watchKeyboard() {
		 final View activityRootView = getWindow().getDecorView().findViewById(android.R.id.content);
		 activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		       @Override
		       public void onGlobalLayout() {
		    	   
		    	// Root view height minus content height; a difference above 100 px is taken to
		    	// mean the soft keyboard is open.
		    	int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight(); 
		        if (heightDiff > 100) { 
		        	// The banner is hidden only when the keyboard first appears, and the margin is
		        	// cleared only if an ad had loaded.
		        	if(!keyboardShown) {
		        		adView.setVisibility(View.GONE);
				        if(adLoaded) {
					        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
					        params.bottomMargin = 0;
				        }
		        	}
		        	keyboardShown = true;
		           
		        } else if(keyboardShown) {
		        	// When the keyboard closes, the banner and its margin are restored.
		        	adView.setVisibility(View.VISIBLE);
			        if(adLoaded) {
				        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
				        params.bottomMargin = adView.getMeasuredHeight();
			        }
		            keyboardShown = false;
		        }
		       }
		    });
	}
	
	/* (non-Javadoc)
	 * @see android.support.v7.app.AppCompatActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The saved language is applied before inflating the layout so its strings use that
		// language.
		DriverUtils.applySavedLanguage(this);
		setContentView(R.layout.oil_layout_form);
		// The application object is this app's AppData, which holds the distance unit, current
		// vehicle index and session.
		appData = (AppData) getApplicationContext();
		oilDao = new DriverDatabase(this);
		
		DriverUtils.setupActionBarResTitle(this, getSupportActionBar(), R.string.label_oil);
		
		initViews();
		watchKeyboard();
	}

 
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public void onResume() {
		super.onResume();

		// The list is reloaded on every resume so newly saved oil types appear in the suggestions.
		oilTypes = oilDao.getTypeOils();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				this,
				android.R.layout.simple_dropdown_item_1line, oilTypes);
		typeEdit.setAdapter(adapter);
		if (year == -1) {
			// if it not set yet then get current date_time
			Calendar calendar = Calendar.getInstance();
			year = calendar.get(Calendar.YEAR);
			month = calendar.get(Calendar.MONTH);
			day = calendar.get(Calendar.DAY_OF_MONTH);

			hour = calendar.get(Calendar.HOUR_OF_DAY);
			minute = calendar.get(Calendar.MINUTE);
			
			SimpleDateFormat sdf;
			sdf = new SimpleDateFormat("yyyy-MM-dd");
			dateText.setText(sdf.format(calendar.getTime()));

			sdf.applyPattern("HH:mm");
			timeText.setText(sdf.format(calendar.getTime()));
		}
		
		// A negative index means no vehicle is preselected; otherwise the index serves both to
		// look up the vehicle and as the id tagged for saving.
		if(appData.getCurrentIndex() >= 0) {
			Member memberChoice = oilDao.getVehicle(appData.getCurrentIndex());
			
			vehicleChoice.setText(memberChoice.getName() + " - " + memberChoice.getRegNumber());
			vehicleChoice.setTag(R.id.TAG_ID, appData.getCurrentIndex());
		}	
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

	}
}
