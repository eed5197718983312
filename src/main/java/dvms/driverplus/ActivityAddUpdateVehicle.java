/*
 * Shows a form for adding a vehicle or editing one, and saves it through DriverDatabase. onCreate
 * loads the type and manufacturer arrays and reads the "packageupdatevec" bundle to pick add or
 * update mode. It then binds the views and, in update mode, fills them from the chosen Member,
 * showing stored km as miles when the "un_distance" setting is 2. The type index travels on
 * typeView's TAG_POS tag, and chosen times in ms travel on TAG_CHOOSE_DATE tags. Those tags and
 * the two reminder flags are what saveClickListener reads when it validates, converts miles back
 * to km, and inserts or updates the vehicle.
 */
package dvms.driverplus;

import ads.lib.AdsSmall;

import android.app.DatePickerDialog;
import android.content.Intent;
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
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import dvms.driverplus.dialog.VehicleTypeDialog;
import dvms.driverplus.dialog.MessageDialog;
import dvms.driverplus.dialog.DatePickerFragment;
import dvms.driverplus.database.DriverDatabase;
import dvms.driverplus.listener.TypeSelectListener;
import dvms.driverplus.listener.UiUpdateListener;
import dvms.driverplus.model.AppData;
import dvms.driverplus.model.Member;
import dvms.driverplus.util.DriverUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Adds a new vehicle or edits an existing one. The vehicle is held in a Member; its type is the
 * position in typeNames, and the purchase and reminder distances are in km.
 */
public class ActivityAddUpdateVehicle extends AppCompatActivity implements
		UiUpdateListener, TypeSelectListener{

	/**
	 * These start out matching the checkboxes as bindViews sets them: date checked, km unchecked.
	 * The save listener reads them to decide which reminder fields to validate and which reminder
	 * values to store.
	 */
	private boolean remindDateEnabled = true;
	private boolean remindKmEnabled = false;

	/**
	 * In update mode this is the element taken from appData's member list, so the setters in the
	 * save listener change that list entry. In add mode it is created only when a valid save
	 * begins.
	 */
	private Member vehicle;
	private boolean updateMode;
	/**
	 * Index into appData.getMembers(), read from the "posvec" extra and used only in update mode.
	 */
	private int vehiclePos;
	private DriverDatabase vehicleDb;
	private AppData appData;

	private AutoCompleteTextView manufacturerInput;
	private Button saveButton;
	private EditText nameInput, regNumInput, kmBuyInput, noteInput;
	private TextView typeView;
	private TextView dateBuyView, remindDateView, kmBuyLabel;
	private EditText remindKmInput;
	private TextView copyrightView;
	private ScrollView scrollView;
	private String[] typeNames,motorbikeManufacturers,carManufacturers;
	
	/**
	 * Reset to today each time the purchase-date dialog opens, so the picker starts at today and
	 * not at a date chosen earlier.
	 */
	private int pickYear, pickMonth, pickDay;
	private boolean keyboardVisible = false;
	private boolean scrollAdjust;
	private AdsSmall adView;
	private Button adCloseButton;
	private CheckBox checkKm, checkDate;
	/**
	 * Mirrors the TAG_POS tag on typeView so that onResume can rebuild the manufacturer
	 * suggestions for the current type.
	 */
	private int typePosition = 0;
	
	/**
	 * Position 0 takes the motorbike array and 1 the car array. Any other position leaves the list
	 * empty, so the field offers no suggestions. A new adapter replaces the old one on every call.
	 */
	private void populateManufacturers (int typePos){
		List<String> list = new ArrayList<String>();
		if (typePos == 0){
			int i = 0;
			while (i < motorbikeManufacturers.length){
				list.add(motorbikeManufacturers[i]);
				i++;
			}
		} else if (typePos == 1){
			int i = 0;
			while (i < carManufacturers.length){
				list.add(carManufacturers[i]);
				i++;
			}
		}
		ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(ActivityAddUpdateVehicle.this, android.R.layout.simple_list_item_1, list);
        manufacturerInput.setAdapter(mAdapter);
	}

	/**
	 * Reads typeNames[0] and appData, so it must run after onCreate has set both. It always resets
	 * the type to position 0, and update mode overwrites that afterwards. With a distance unit
	 * other than 1 or 2, the km labels keep their layout text.
	 */
	private void bindViews() {

		manufacturerInput = (AutoCompleteTextView) findViewById(R.id.add_vehicle_manufacture);

        saveButton = (Button) findViewById(R.id.vehicle_btn_save);
		saveButton.setOnClickListener(saveClickListener);

		nameInput = (EditText) findViewById(R.id.add_vehicle_name);
		regNumInput = (EditText) findViewById(R.id.add_vehicle_regnum);

		kmBuyLabel = (TextView) findViewById(R.id.add_vehicle_tv_kmbuy);
		kmBuyInput = (EditText) findViewById(R.id.add_vehicle_kmbuy);
		noteInput = (EditText) findViewById(R.id.add_vehicle_note);

		scrollView = (ScrollView) findViewById(R.id.add_vehicle_scroll);
		copyrightView = (TextView) findViewById(R.id.tv_copyright);

		typeView = (TextView) findViewById(R.id.add_vehicle_type);
		typeView.setOnClickListener(typeClickListener);
		typeView.setText(typeNames[0]);
		typeView.setTag(R.id.TAG_POS,0);
		typePosition = 0;

		dateBuyView = (TextView) findViewById(R.id.add_vehicle_datebuy);
		dateBuyView.setOnClickListener(dateClickListener);

		remindDateView = (TextView) findViewById(R.id.add_vehicle_ed_date);
		remindDateView.setHint(R.string.label_remind_date);

		remindKmInput = (EditText) findViewById(R.id.add_vehicle_ed_km);
		
		checkDate = (CheckBox) findViewById(R.id.add_vehicle_check_date);
		checkDate.setChecked(true);
		
		checkKm = (CheckBox) findViewById(R.id.add_vehicle_check_km);
		
		checkDate.setOnCheckedChangeListener(checkChangeListener);
		checkKm.setOnCheckedChangeListener(checkChangeListener);
		
		remindDateView.setOnClickListener(remindClickListener);

		// 1 = km, 2 = miles
		if(appData.getDistanceUnit()==1){
			checkKm.setText(R.string.label_remind_follow_km);
			kmBuyLabel.setText(R.string.vehicle_kmbuy);
		} else if (appData.getDistanceUnit()==2){
			checkKm.setText(R.string.label_remind_follow_mile);
			kmBuyLabel.setText(R.string.vehicle_milesbuy);
		}

		// The ad views are looked up only when a network is connected; otherwise adView and
		// adCloseButton stay null.
		if (DriverUtils.isNetworkConnected(this)) {
			adView = (AdsSmall) findViewById(R.id.ads_small);
			adCloseButton = (Button) findViewById(R.id.ad_btn_close);
			DriverUtils.showAdsWithButton(this, adView, adCloseButton);
		}
	}
	
	/**
	 * The chosen type comes back through onTypeSelected, because this activity is registered as
	 * the dialog's listener.
	 */
	private View.OnClickListener typeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			VehicleTypeDialog dialog = VehicleTypeDialog.newInstance();
			dialog.setTypeSelectListener(ActivityAddUpdateVehicle.this);
			dialog.show(getSupportFragmentManager(), "dialogType");
		}
	};

	/**
	 * The button is disabled at once so repeated taps can't save twice. It is enabled again on a
	 * validation error, on the distance check and on a failed insert, but not after a successful
	 * save or a failed update.
	 */
	private View.OnClickListener saveClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			v.setEnabled(false);
			DriverUtils.logError("click OK OK?");
			String name = nameInput.getText().toString();
			String regNum = regNumInput.getText().toString();
			String manufacturer = manufacturerInput.getText().toString();
			String dateBuy_text = dateBuyView.getText().toString();
			String kmTracked = kmBuyInput.getText().toString();
			String note = noteInput.getText().toString();
			int chooseType = 0;
			// If the tag is missing or not an Integer, the exception is swallowed and the type
			// stays 0.
			try {
				chooseType = (Integer) typeView.getTag(R.id.TAG_POS);
			} catch (Exception e) {
			}
			String remindKm = remindKmInput.getText().toString();
			
			// Each empty field adds one line, so every problem shows in a single dialog; trim
			// drops the final newline.
			String errorMsg ="";
			if (name.equalsIgnoreCase("")){
				errorMsg += getString(R.string.msg_error_name)+"\n";
			}
			if (regNum.equalsIgnoreCase("")){
				errorMsg += getString(R.string.msg_error_regnum)+"\n";
			}
			if (manufacturer.equalsIgnoreCase("")){
				errorMsg += getString(R.string.msg_error_manufact)+"\n";
			}
			if (dateBuy_text.equalsIgnoreCase("")){
				errorMsg += getString(R.string.msg_error_datebuy)+"\n";
			}
			if (kmTracked.equalsIgnoreCase("")){
				// Units shown in messages follow appData.getDistanceUnit(), while the km/miles
				// conversion below follows the "un_distance" setting.
				String type = "Km";
				if (appData.getDistanceUnit() == 2){
					type = getString(R.string.hint_miles);
				}
				errorMsg += String.format(getString(R.string.msg_error_kmbuy), type)+"\n";
			}
			if (remindDateEnabled){
				if(remindDateView.getText().toString().equalsIgnoreCase(""))
					errorMsg += getString(R.string.msg_error_checkDate)+"\n";
			}
			if (remindKmEnabled){
				if(remindKmInput.getText().toString().equalsIgnoreCase(""))
					errorMsg += getString(R.string.msg_error_checkKM)+"\n";
			}
			
			if (!errorMsg.equalsIgnoreCase("")){
				MessageDialog.newTextMessage(R.string.app_name, errorMsg.trim()).show(getSupportFragmentManager(), "msgerror");
				v.setEnabled(true);
	
			} else {
				
				if(updateMode){
					if(vehicle != null){
						// The new purchase distance may not be below the vehicle's stored
						// milestone. For example, with km shown, a milestone of 1200 and an input
						// of 1100, 1100 < 1200 shows the error and returns without saving.
						double mi=vehicleDb.getVehicleMilestone(vehicle.getId());
						// the input is in the unit shown, so the stored km is compared in that unit
						if(appData.getDistanceUnit()==2)
							mi=DriverUtils.kmToMiles(mi);
						final double kmInput = Double.parseDouble(kmTracked);
						//Check km if km moi < km cu
						if (kmInput < mi){
							String errorText = getString(R.string.msg_error_km_less_than);
							String byText = getString(R.string.label_unit_km);
							if(appData.getDistanceUnit()==2) 
								byText = getString(R.string.hint_miles);
							errorText = String.format(errorText, byText,""+mi,byText);
							MessageDialog.newTextMessageClosable(R.string.app_name, errorText,false).show(getSupportFragmentManager(), "msgnotice");
							v.setEnabled(true);
							return;
						}
					}
				} else {
					vehicle = new Member();
				}
				
				vehicle.setName(name);
				vehicle.setRegNumber(regNum);
				vehicle.setManufacturer(manufacturer);
				vehicle.setType(chooseType);
				
				Calendar cal = Calendar.getInstance();
				// Only the tag is used, not the text. The text is written only together with the
				// tag, in onDateSet or in update mode, so non-empty text means the tag is set.
				cal.setTimeInMillis((Long) dateBuyView.getTag(R.id.TAG_CHOOSE_DATE));
				vehicle.setDate(cal);
				
				// Values are always stored in km. With setting 2, the purchase and reminder inputs
				// are read as miles and passed through milesToKm first.
				int type_kmcode = Integer.parseInt(DriverUtils.getSetting(ActivityAddUpdateVehicle.this, "un_distance"));
				double kmBuy = Double.parseDouble(kmTracked);
				
				if(type_kmcode == 2)
					kmBuy = DriverUtils.milesToKm(kmBuy);
				vehicle.setKmBuy(kmBuy);
				vehicle.setNote(note);
				
				if(remindDateEnabled){
					// Update mode sets this tag from the stored remind date, and the validation
					// above ensured the text is not empty.
					long chooseTime = (Long) remindDateView.getTag(R.id.TAG_CHOOSE_DATE);
					Calendar expCal = Calendar.getInstance();
					expCal.setTimeInMillis(chooseTime);
					vehicle.setRemindDate(expCal);
				} else
					vehicle.setRemindDate(null);
				if(remindKmEnabled){
					double kmCheck = Double.parseDouble(remindKm);
					if(type_kmcode == 2)
						kmCheck = DriverUtils.milesToKm(kmCheck);
					vehicle.setRemindKm(kmCheck);
				} else
					vehicle.setRemindKm(0);
				// vehicleDb is normally set in onCreate; this only covers the case where it is
				// null.
				if (vehicleDb == null) {
					vehicleDb = new DriverDatabase(
							ActivityAddUpdateVehicle.this);
				}
				if (updateMode) {
					int result = vehicleDb.updateVehicle(vehicle);
					DriverUtils.logInfo("Update result = "+result);
					if(result > 0){
						MessageDialog.newTextMessageClosable(R.string.app_name, 
								getString(R.string.msg_notice_update_success),true).show(getSupportFragmentManager(), "msgnotice");
					} else {
						MessageDialog.newTextMessage(R.string.app_name, 
								getString(R.string.msg_notice_update_faile)).show(getSupportFragmentManager(), "msgnotice");
					}
				} else {
					DriverUtils.logInfo("Add result = "+0);
					// A new vehicle always gets a remind date, as insertVehicle needs one. With the date
					// reminder off it is 0 ms, which is read back as no remind date.
					if(vehicle.getRemindDate() == null){
						vehicle.setRemindDate(Calendar.getInstance());
						vehicle.getRemindDate().setTimeInMillis(0);
					}
					
					// The returned id is narrowed to int, and only a value above 0 counts as
					// success; the vehicle count is then read again from the database.
					int vecId = (int) vehicleDb.insertVehicle(vehicle);
					if (vecId > 0){
						appData.setVehicleCount(vehicleDb.countVehicles());
						// the first vehicle becomes the current one
						if(appData.getVehicleCount() == 1){
							DriverUtils.saveSetting(ActivityAddUpdateVehicle.this, "idvec", ""+vecId);
							appData.setCurrentIndex(vecId);
						}
						MessageDialog.newTextMessageClosable(R.string.app_name, getString(R.string.msg_notice_add_success),true).show(getSupportFragmentManager(), "msgnotice");
					} else {
						MessageDialog.newTextMessage(R.string.app_name, 
								getString(R.string.msg_notice_add_faile)).show(getSupportFragmentManager(), "msgnotice");
						v.setEnabled(true);
						return;
					}
						
				}
			}
		}
	};

	/**
	 * Runs on every layout pass of the content view. keyboardVisible records the last state, so
	 * the margin reset runs only on the change from hidden to shown, and only when scrollAdjust is
	 * set.
	 */
	public void watchKeyboard() {
		final View activityRootView = getWindow().getDecorView()
				.findViewById(android.R.id.content);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// Pixel heights. For example, a root height of 1920 and content of 1100
						// gives 820, which is above 100 and so counts as the keyboard showing.
						final int heightDiff = activityRootView.getRootView()
								.getHeight() - activityRootView.getHeight();
						// a large height difference means the soft keyboard is shown
						if (heightDiff > 100) {
							if (keyboardVisible == false && scrollAdjust) {
								RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scrollView
										.getLayoutParams();
								params.bottomMargin = 0;
							}
							keyboardVisible = true;
						} else {
							if (keyboardVisible == true) {
								keyboardVisible = false;
							}
						}

					}
				});
	}
	
	private View.OnClickListener dateClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Calendar current = Calendar.getInstance();

			pickYear = current.get(Calendar.YEAR);
			pickMonth = current.get(Calendar.MONTH);
			pickDay = current.get(Calendar.DAY_OF_MONTH);
			DatePickerDialog datePickDialog = new DatePickerDialog(
					ActivityAddUpdateVehicle.this,
					new DatePickerDialog.OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							// Shown as day-month-year; monthOfYear is 0-based, so 0 displays as 1.
							dateBuyView.setText(dayOfMonth+"-"+(monthOfYear+1)+"-"+year);
							Calendar c = Calendar.getInstance();
							// set changes only the date fields, so the stored ms keep the time of
							// day at which the date was picked.
							c.set(year, monthOfYear, dayOfMonth);
							dateBuyView.setTag(R.id.TAG_CHOOSE_DATE, c.getTimeInMillis());
						}
					}, pickYear, pickMonth, pickDay);
			datePickDialog.setIcon(R.drawable.ic_launcher);
			datePickDialog.setTitle(R.string.title_date);
			datePickDialog.show();
		}
	};
	
	/**
	 * Keeps each flag and its field's enabled state together. Unchecking clears the hint but keeps
	 * any typed text, which the save listener then ignores because the flag is false.
	 */
	CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(buttonView == checkDate){
				remindDateEnabled = isChecked;
				if(isChecked){
					remindDateView.setEnabled(true);
					remindDateView.setHint(R.string.label_remind_date);
				} else {
					remindDateView.setEnabled(false);
					remindDateView.setHint("");
				}
			} else if (buttonView == checkKm) {
				remindKmEnabled = isChecked;
				if(isChecked){
					remindKmInput.setEnabled(true);
					if(appData.getDistanceUnit()==1){
						remindKmInput.setHint(R.string.label_remind_km);
					} else if (appData.getDistanceUnit()==2){
						remindKmInput.setHint(R.string.label_remind_miles);
					} else
						return;
				} else {
					remindKmInput.setEnabled(false);
					remindKmInput.setHint("");
				}
			}
		}
	};
	
	private View.OnClickListener remindClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			// Opens DatePickerFragment bound to remindDateView; the remind time the save listener
			// later reads is the TAG_CHOOSE_DATE tag on that view.
			if(view == remindDateView){
				DriverUtils.logInfo("click to choose Date");
				DatePickerFragment.newInstance(remindDateView)
						.show(getSupportFragmentManager(), "reminddate");
			} else if (view == remindKmInput) {
				DriverUtils.logInfo("click to choose KM");
			}
		}
	};
	
	/**
	 * Only logs; nothing on this screen changes.
	 */
	@Override
	public void onVehicleChosen(String data, int index) {
		DriverUtils.logError("update UI ActivityAddUpdateVehicle");
	}
	
	/**
	 * Updates the text, the tag and typePosition together and refreshes the suggestions.
	 * Manufacturer text already typed is left unchanged.
	 */
	@Override
	public void onTypeSelected(String objText, int position) {
		typeView.setText(objText);
		typeView.setTag(R.id.TAG_POS, position);
		typePosition = position;
		populateManufacturers(position);
	}

	/**
	 * The order matters: the arrays, the bundle and appData must be ready before bindViews, and
	 * filling the fields in update mode must come after bindViews.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DriverUtils.logError("Run onCreate AddUpdate Vehicle");
		DriverUtils.applySavedLanguage(this);
		setContentView(R.layout.vehicle_layout_add);
		DriverUtils.setupActionBarResTitle(this, getSupportActionBar(), R.string.add_vehicle);

		//LAY DU LIEU
		motorbikeManufacturers = getResources().getStringArray(R.array.arr_manufacturers_motobike);
		carManufacturers = getResources().getStringArray(R.array.arr_manufacturers_car);
		
		typeNames = getResources().getStringArray(R.array.arr_vec_type);
		
		//GET DATA FROM ACTIVITY
		Intent main = getIntent();
		Bundle pack = main.getBundleExtra("packageupdatevec");
		// With no bundle, updateMode and vehiclePos keep their defaults, false and 0, which means
		// add mode.
		if (pack != null) {
			updateMode = pack.getBoolean("updatevec");
			vehiclePos = pack.getInt("posvec");
		}
		
		
		//KHOI TAO VIEW
		appData = (AppData) this.getApplicationContext();
		vehicleDb = new DriverDatabase(this);
		bindViews();
		
		
		//LAY DU LIEU HIEN LEN VIEW
		if (updateMode) {
			// An empty or null cached list is reloaded from the database before indexing.
			// vehiclePos must still be within the list's size.
			if (appData.getMembers() == null
					|| appData.getMembers().size() <= 0) {
				appData.setMembers(vehicleDb.getAllVehicles());
			}

			vehicle = appData.getMembers().get(vehiclePos);
			nameInput.setText(vehicle.getName());
			regNumInput.setText(vehicle.getRegNumber());
			noteInput.setText(vehicle.getNote());
			// Stored km are converted to miles for display only when the setting is 2, to match
			// the conversion back on save.
			int type_kmcode = Integer.parseInt(DriverUtils.getSetting(this, "un_distance"));
			double kmBuy = vehicle.getKmBuy();
			double kmRemind = vehicle.getRemindKm();
			if(type_kmcode == 2){
				kmBuy = DriverUtils.kmToMiles(kmBuy);
				kmRemind = DriverUtils.kmToMiles(kmRemind);
			}
			// Shown through string concatenation, so a whole value such as 1500 appears as
			// "1500.0".
			kmBuyInput.setText(""+kmBuy);
			
			manufacturerInput.setText(vehicle.getManufacturer());
			//set type bike
			typeView.setTag(R.id.TAG_POS, vehicle.getType());
			typePosition = vehicle.getType();
			// type must be a valid index into typeNames, or this throws.
			typeView.setText(typeNames[vehicle.getType()]);
			

			// set purchase date.
			dateBuyView.setText(vehicle.getDateString());
			dateBuyView.setTag(R.id.TAG_CHOOSE_DATE, vehicle.getDate().getTimeInMillis());

			// A null remind date means the date reminder is off.
			if(vehicle.getRemindDate()!=null){
				remindDateEnabled = true;
				remindDateView.setText(vehicle.formatExpiry());
				remindDateView.setTag(R.id.TAG_CHOOSE_DATE, vehicle.getRemindDate().getTimeInMillis());
			} else
				remindDateEnabled = false;
			
			DriverUtils.logError("Remind km = "+kmRemind);
			// A remind km above 0 marks the km reminder as on, and 0 means off.
			if(vehicle.getRemindKm()>0){
				remindKmEnabled = true;
				remindKmInput.setText(""+kmRemind);
			} else
				remindKmEnabled = false;
			
			
			// setChecked fires checkChangeListener only when the state changes. That is what
			// disables the date field when the stored remind date is null, and enables the km field
			// when the stored remind km is above 0.
			checkDate.setChecked(remindDateEnabled);
			checkKm.setChecked(remindKmEnabled);

		}

		// Registered after the content view is set, since it reads the content view's height.
		watchKeyboard();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			this.finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Rebuilds the suggestions on every resume, so they follow the type set in onCreate or
	 * selected in the dialog.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		populateManufacturers(typePosition);
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
}
