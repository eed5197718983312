/*
 * Shows a row of map tool buttons that start nearby-place searches around the user's location and
 * put markers on the host ActivityMap's map. The ATM and petrol buttons go straight to a
 * PlaceSearchTask. The dealer and repair buttons first resolve a vehicle, either directly when
 * exactly one is stored or through a chooser dialog that calls back onItemSelected. They then
 * build a keyword and place type from the vehicle's manufacturer, its type and the language
 * setting. The activity and database fields are set in onCreate, and the search buttons start
 * disabled until setButtonsEnabled(true) is called.
 */
package dvms.driverplus.fragment;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;

import dvms.driverplus.ActivityMap;
import dvms.driverplus.R;
import dvms.driverplus.database.DriverDatabase;
import dvms.driverplus.dialog.MessageDialog;
import dvms.driverplus.dialog.SearchVehicleChooserDialog;
import dvms.driverplus.listener.OnVehicleSelectedListener;
import dvms.driverplus.places.PlaceSearchTask;
import dvms.driverplus.places.DealCategoriesTask;
import dvms.driverplus.util.DriverUtils;

public class FragToolSearchOnMap extends Fragment implements OnVehicleSelectedListener {
	private ActivityMap activity;
	private ImageView atmButton;
	private ImageView petrolButton;
	private ImageView repairButton;
	private ImageView dealerButton;
	private ImageView hotPromotionButton;
	private ImageView hideButton;
	
	/**
	 * The last pressed search button, shared by the ATM/petrol, dealer and repair listeners. It
	 * keeps one button highlighted and makes a second press on the same button do nothing; null
	 * means no button is selected yet.
	 */
	private View selectedView = null;
	
	private DriverDatabase vehicleDatabase;
	/**
	 * Calls toggleTool(false) on the host activity; the hide button is left out of
	 * setButtonsEnabled, so it stays clickable while the search buttons are disabled.
	 */
	private OnClickListener hideClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			((ActivityMap) getActivity()).toggleTool(false);
		}
	};
	/**
	 * Bound to the ATM and petrol buttons by bindViews. On a network or location failure it
	 * returns before the highlight or selectedView changes, so the same button can be pressed
	 * again.
	 */
	private OnClickListener mapPlaceClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Bỏ qua khi bấm lại nút đang chọn
			if (selectedView != null && selectedView == v) {
				DriverUtils.logError("click 1 thoi chu, click nhieu qua nha");
				return;
			}
			else 
				activity.setSingleResultMode(false);
			if (!DriverUtils.isNetworkConnected(activity)) {
				DriverUtils.logError("Khong co internet");
				return;
			}
			// Prefers the activity's own location and falls back to getMap().getMyLocation(). If neither is
			// available, a dialog is shown and nothing is searched.
			Location currentLoc = null;
			if (activity.getCurrentLocation() != null)
				currentLoc = activity.getCurrentLocation();
			else if (activity.getMap() != null && activity.getMap().getMyLocation() != null)
				currentLoc = activity.getMap().getMyLocation();
			if (currentLoc == null) {
				DriverUtils.logInfo("Location null");
				MessageDialog.newResourceMessageNoClose(R.string.app_name, R.string.msg_location_null).show(activity.getSupportFragmentManager(), "msgnotice");
				return;
			}
			// Defaults used when v matches none of the branches below: empty keyword and place
			// type with the launcher icon as marker.
			String searchText = "";
			String placeType = "";
			// The raw language setting is passed on as is; any value other than "vi" gets the
			// English keywords in the branches below.
			String lang = DriverUtils.getSetting(activity, "language");
			int markerIconId = R.drawable.ic_launcher;
			
			if (v == atmButton) {
				placeType = "atm";
				markerIconId = R.drawable.ic_marker_atm;
				searchText = "ATM";
				if (selectedView != null)
					selectedView.setSelected(false);
			}
			else if (v == petrolButton) {
				// The previous button is unhighlighted only inside each matched branch, before the
				// new view is marked selected.
				searchText = lang.equals("vi") ? "cây xăng" : "oil";
				placeType = "gas_station";
				markerIconId = R.drawable.ic_marker_gas_station;
				if (selectedView != null)
					selectedView.setSelected(false);
			}
			else if (v == repairButton) {
				searchText = lang.equals("vi") ? "tiệm sửa xe" : "garage";
				placeType = "car_repair";
				markerIconId = R.drawable.ic_marker_car_repair;
				if (selectedView != null)
					selectedView.setSelected(false);
			}
			
			v.setSelected(true);
			
			// This local shadows the activity field for the rest of the method.
			ActivityMap activity = (ActivityMap) getActivity();
			selectedView = v;
			
			LatLng latLng = new LatLng(currentLoc.getLatitude(), currentLoc.getLongitude());
			PlaceSearchTask placeSearchTask = new PlaceSearchTask(activity, activity.getMap(), markerIconId, activity.getSupportFragmentManager(), activity.getPlaceIdMarkers());
			// Arguments in the order the task takes them: keyword, language, latitude and
			// longitude as decimal strings, place type. For example, a latitude of 21.0285 is sent
			// as "21.0285".
			placeSearchTask.execute(searchText, lang, "" + latLng.latitude, "" + latLng.longitude, placeType);
		}
	};
	
	/**
	 * Selects the dealer mode, then resolves which vehicle to search for.
	 */
	private OnClickListener dealerClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (selectedView != null && selectedView == v) {
				DriverUtils.logError("click 1 thoi chu, click nhieu qua nha");
				return;
			}
			else {
				if (selectedView != null)
					selectedView.setSelected(false);
			}
			v.setSelected(true);
			selectedView = v;
			// nearbyMode must be set before onItemSelected runs, directly or from the dialog,
			// because that method reads it to choose dealer or repair.
			nearbyMode = 0;
			// With exactly one vehicle the chooser is skipped. Zero or several vehicles open
			// SearchVehicleChooserDialog, which calls back onItemSelected on this fragment.
			if (vehicleDatabase.countVehicles() == 1) {
				// With countVehicles() equal to 1, the first id is the only stored vehicle.
				long[] vehicleIds = vehicleDatabase.getVehicleIds();
				onItemSelected(vehicleIds[0]);
			}
			else {
				SearchVehicleChooserDialog vehicleDialog = SearchVehicleChooserDialog.newInstance();
				vehicleDialog.setListener(FragToolSearchOnMap.this);
				vehicleDialog.show(activity.getSupportFragmentManager(), "dialogchoosevectype");
			}
		}
	};
	/**
	 * Same flow as the dealer listener, but sets nearbyMode to 1 so onItemSelected runs a repair
	 * search.
	 */
	private OnClickListener repairClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (selectedView != null && selectedView == v) {
				DriverUtils.logError("click 1 thoi chu, click nhieu qua nha");
				return;
			}
			else {
				if (selectedView != null)
					selectedView.setSelected(false);
			}
			
			v.setSelected(true);
			selectedView = v;
			nearbyMode = 1;
			if (vehicleDatabase.countVehicles() == 1) {
				long[] vehicleIds = vehicleDatabase.getVehicleIds();
				onItemSelected(vehicleIds[0]);
			}
			else {
				SearchVehicleChooserDialog vehicleDialog = SearchVehicleChooserDialog.newInstance();
				vehicleDialog.setListener(FragToolSearchOnMap.this);
				vehicleDialog.show(activity.getSupportFragmentManager(), "dialogchoosevectype");
			}
		}
	};
	
	/**
	 * Does not touch selectedView or the highlight, and needs no location.
	 */
	private OnClickListener hotPromotionClickListener = new OnClickListener() {		
		@Override
		public void onClick(View v) {
			searchHotPromotion();
		}
	};
	// 0: dealer, 1: repair
	private int nearbyMode = 0;
	/**
	 * Lets other code set the mode that the next onItemSelected call reads.
	 */
	public void setNearbyMode(int nearbyMode) {
		this.nearbyMode = nearbyMode;
	}
	/**
	 * Buttons start disabled; a search only runs after setButtonsEnabled(true).
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(dvms.driverplus.R.layout.map_layout_tool, container, false);
		bindViews(view);
		setButtonsEnabled(false);
		return view;
	}

	@Override
	public void onItemSelected(long id) {
		// tìm đại lý hoặc tiệm sửa xe theo id của vehicle mà người dùng chọn
		String[] vehicleManufactAndType = vehicleDatabase.getVehicleManufactAndType(id);
		String manufact = (vehicleManufactAndType[0] == null) ? "" : vehicleManufactAndType[0];
		int vehicleType = 0;
		// Integer.parseInt throws NumberFormatException if the stored type is not a decimal
		// number.
		if (vehicleManufactAndType[1] != null)
			vehicleType = Integer.parseInt(vehicleManufactAndType[1]);
		
		// Type 0 maps to motorbike searches and 1 to car searches; any other type or mode starts
		// no search. Example: {null, "1"} in mode 0 gives searchCarDealer("").
		if (nearbyMode == 0) {
			if (vehicleType == 0) {
				searchMotorbikeDealer(manufact);
			}
			else if (vehicleType == 1) {
				searchCarDealer(manufact);
			}
		}
		else if (nearbyMode == 1) {
			if (vehicleType == 0) {
				searchMotorbikeRepair(manufact);
			}
			else if (vehicleType == 1) {
				searchCarRepair(manufact);
			}
		}
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment is attached here, so getActivity() is the host ActivityMap; the listeners
		// and search methods use this field and the database without null checks.
		activity = (ActivityMap) getActivity();
		vehicleDatabase = new DriverDatabase(activity);
	}
	
	/**
	 * Car dealer search with the fixed "car_dealer" place type and the manufacturer as keyword.
	 */
	private void searchCarDealer(String manufact) {
		activity.setSingleResultMode(false);
		// Both the GPS and the network location providers must be on. Otherwise the location
		// dialog is shown and nothing is searched.
		if (!DriverUtils.isGpsEnabled(activity) || !DriverUtils.isNetworkProviderEnabled(activity)) {
			DriverUtils.showLocationDialog(activity);
			return;
		}
		if (!DriverUtils.isNetworkConnected(activity)) {
			MessageDialog.newResourceMessageNoClose(R.string.app_name, R.string.msg_notice_internet).show(activity.getSupportFragmentManager(), "msgnotice");
			return;
		}
		Location currentLoc = null;
		if (activity.getCurrentLocation() != null)
			currentLoc = activity.getCurrentLocation();
		else if (activity.getMap() != null && activity.getMap().getMyLocation() != null)
			currentLoc = activity.getMap().getMyLocation();
		if (currentLoc == null) {
			DriverUtils.logInfo("Location null");
			MessageDialog.newResourceMessageNoClose(R.string.app_name, R.string.msg_location_null).show(activity.getSupportFragmentManager(), "msgnotice");
			return;
		}
		String lang = DriverUtils.getSetting(activity, "language");
		// A setting of "-1" is treated as English.
		if (lang.equals("-1"))
			lang = "en";
		// Both the "en" and "vi" branches keep a non-empty manufacturer and turn null or empty
		// into "". Any other language always searches with an empty keyword.
		if (lang.equals("en")) {
			if (manufact == null || manufact.equals(""))
				manufact = "";
		}
		else if (lang.equals("vi")) {
			if (manufact == null || manufact.equals(""))
				manufact = "";
		}
		else
			manufact = "";
		
		LatLng latLng = new LatLng(currentLoc.getLatitude(), currentLoc.getLongitude());
		ActivityMap activity = (ActivityMap) getActivity();

		PlaceSearchTask placeSearchTask = new PlaceSearchTask(activity, activity.getMap(), R.drawable.ic_marker_dealer, activity.getSupportFragmentManager(), activity.getPlaceIdMarkers());
		placeSearchTask.execute(manufact, lang, "" + latLng.latitude, "" + latLng.longitude, "car_dealer");
	}
	
	/**
	 * Motorbike dealer search by keyword only: the place type sent is empty.
	 */
	private void searchMotorbikeDealer(String manufact) {
		activity.setSingleResultMode(false);
		if (!DriverUtils.isGpsEnabled(activity) || !DriverUtils.isNetworkProviderEnabled(activity)) {
			DriverUtils.showLocationDialog(activity);
			return;
		}
		if (!DriverUtils.isNetworkConnected(activity)) {
			MessageDialog.newResourceMessageNoClose(R.string.app_name, R.string.msg_notice_internet).show(activity.getSupportFragmentManager(), "msgnotice");
			return;
		}
		Location currentLoc = null;
		if (activity.getCurrentLocation() != null)
			currentLoc = activity.getCurrentLocation();
		else if (activity.getMap() != null && activity.getMap().getMyLocation() != null)
			currentLoc = activity.getMap().getMyLocation();
		if (currentLoc == null) {
			DriverUtils.logInfo("Location null");
			MessageDialog.newResourceMessageNoClose(R.string.app_name, R.string.msg_location_null).show(activity.getSupportFragmentManager(), "msgnotice");
			return;
		}
		
		String lang = DriverUtils.getSetting(activity, "language");
		if (lang.equals("-1"))
			lang = "en";
		// Builds a localized keyword. For example, manufacturer "X" gives "motorbike shop X"
		// outside Vietnamese and "Đại Lý xe X" in Vietnamese; an empty manufacturer gives the
		// plain shop phrase.
		if (!lang.equals("vi")) {
			if (manufact == null || manufact.equals(""))
				manufact = "motorbike shop";
			else 
				manufact = "motorbike shop " + manufact;
		}
		else {
			if (manufact == null || manufact.equals(""))
				manufact = "Đại Lý xe máy";
			else 
				manufact = "Đại Lý xe " + manufact;
		}
		
		PlaceSearchTask placeSearchTask = new PlaceSearchTask(activity, activity.getMap(), R.drawable.ic_marker_dealer, activity.getSupportFragmentManager(), activity.getPlaceIdMarkers());
		placeSearchTask.execute(manufact, lang, "" + currentLoc.getLatitude(), "" + currentLoc.getLongitude(), "");
	}
	
	/**
	 * Car repair search whose keyword and place type depend on the language.
	 */
	private void searchCarRepair(String manufact) {
		activity.setSingleResultMode(false);
		if (!DriverUtils.isGpsEnabled(activity) || !DriverUtils.isNetworkProviderEnabled(activity)) {
			DriverUtils.showLocationDialog(activity);
			return;
		}
		if (!DriverUtils.isNetworkConnected(activity)) {
			MessageDialog.newResourceMessageNoClose(R.string.app_name, R.string.msg_notice_internet).show(activity.getSupportFragmentManager(), "msgnotice");
			return;
		}
		Location currentLoc = null;
		if (activity.getCurrentLocation() != null)
			currentLoc = activity.getCurrentLocation();
		else if (activity.getMap() != null && activity.getMap().getMyLocation() != null)
			currentLoc = activity.getMap().getMyLocation();
		if (currentLoc == null) {
			DriverUtils.logInfo("Location null");
			MessageDialog.newResourceMessageNoClose(R.string.app_name, R.string.msg_location_null).show(activity.getSupportFragmentManager(), "msgnotice");
			return;
		}
		String lang = DriverUtils.getSetting(activity, "language");
		String keyword, placeType;
		if (lang.equals("-1"))
			lang = "en";
		// Outside Vietnamese the manufacturer is ignored, the keyword is "garage " with a trailing
		// space, and the "car_repair" type filters results. In Vietnamese the manufacturer is
		// appended and no place type is sent. For example, "X" gives "garage X".
		if (!lang.equals("vi")) {
			keyword = "garage ";
			placeType = "car_repair";
		}
		else {
			keyword = "garage " + manufact;
			placeType = "";
		}

		// All four vehicle searches use the dealer marker icon, including the repair ones.
		PlaceSearchTask placeSearchTask = new PlaceSearchTask(activity, activity.getMap(), R.drawable.ic_marker_dealer, activity.getSupportFragmentManager(), activity.getPlaceIdMarkers());
		placeSearchTask.execute(keyword, lang, "" + currentLoc.getLatitude(), "" + currentLoc.getLongitude(), placeType);
	}
	
	/**
	 * Motorbike repair search; the manufacturer argument is overwritten, so every vehicle of this
	 * type gets the same keyword.
	 */
	private void searchMotorbikeRepair(String manufact) {
		activity.setSingleResultMode(false);
		if (!DriverUtils.isGpsEnabled(activity) || !DriverUtils.isNetworkProviderEnabled(activity)) {
			DriverUtils.showLocationDialog(activity);
			return;
		}
		if (!DriverUtils.isNetworkConnected(activity)) {
			MessageDialog.newResourceMessageNoClose(R.string.app_name, R.string.msg_notice_internet).show(activity.getSupportFragmentManager(), "msgnotice");
			return;
		}
		Location currentLoc = null;
		if (activity.getCurrentLocation() != null)
			currentLoc = activity.getCurrentLocation();
		else if (activity.getMap() != null && activity.getMap().getMyLocation() != null)
			currentLoc = activity.getMap().getMyLocation();
		if (currentLoc == null) {
			DriverUtils.logInfo("Location null");
			MessageDialog.newResourceMessageNoClose(R.string.app_name, R.string.msg_location_null).show(activity.getSupportFragmentManager(), "msgnotice");
			return;
		}
		
		String lang = DriverUtils.getSetting(activity, "language");
		if (lang.equals("-1"))
			lang = "en";
		if (!lang.equals("vi"))
			manufact = "motorbike shop";
		else
			manufact = "Tiệm sửa xe";
		
		PlaceSearchTask placeSearchTask = new PlaceSearchTask(activity, activity.getMap(), R.drawable.ic_marker_dealer, activity.getSupportFragmentManager(), activity.getPlaceIdMarkers());
		placeSearchTask.execute(manufact, lang, "" + currentLoc.getLatitude(), "" + currentLoc.getLongitude(), "");
	}
		
	/**
	 * Finds each button in the inflated layout and attaches its listener. The ATM and petrol
	 * buttons share mapPlaceClickListener, while the repair and dealer buttons have their own
	 * vehicle-based listeners.
	 */
	private void bindViews(View view) {
		hideButton = (ImageView) view.findViewById(R.id.tool_img_hide);
		hideButton.setOnClickListener(hideClickListener);
		
		atmButton = (ImageView) view.findViewById(R.id.tool_atm);
		atmButton.setOnClickListener(mapPlaceClickListener);
		
		petrolButton = (ImageView) view.findViewById(R.id.tool_petrol);
		petrolButton.setOnClickListener(mapPlaceClickListener);
		
		repairButton = (ImageView) view.findViewById(R.id.tool_repair);
		repairButton.setOnClickListener(repairClickListener);
		
		dealerButton = (ImageView) view.findViewById(R.id.tool_dealer);
		dealerButton.setOnClickListener(dealerClickListener);
		
		hotPromotionButton = (ImageView) view.findViewById(R.id.tool_hot_promotion);
		hotPromotionButton.setOnClickListener(hotPromotionClickListener);
	}

	/**
	 * Covers the five search buttons but not the hide button.
	 */
	public void setButtonsEnabled(boolean value) {
		atmButton.setEnabled(value);
		dealerButton.setEnabled(value);
		petrolButton.setEnabled(value);
		repairButton.setEnabled(value);
		hotPromotionButton.setEnabled(value);
	}

	/**
	 * Loads deal categories in a locale chosen from the language setting: "vi" gives "vi-VN", and
	 * every other value, including "-1", gives "en-GB".
	 */
	private void searchHotPromotion() {
		if (!DriverUtils.isNetworkConnected(activity)) {
			MessageDialog.newResourceMessageNoClose(R.string.app_name, R.string.msg_notice_internet).show(activity.getSupportFragmentManager(), "msgnotice");
			return;
		}
		String lang = DriverUtils.getSetting(activity, "language");
		DriverUtils.logError("lang[" + lang + "]");
		if (lang.equals("vi")) {
			DealCategoriesTask categoriesTask = new DealCategoriesTask(activity, activity.getSupportFragmentManager());
			categoriesTask.execute("vi-VN");
		}
		else {
			DealCategoriesTask categoriesTask = new DealCategoriesTask(activity, activity.getSupportFragmentManager());
			categoriesTask.execute("en-GB");
		}
	}
	
	/**
	 * The getters expose the buttons so code outside the fragment can reach them directly.
	 */
	public ImageView getPetrolButton() {
		return petrolButton;
	}
	public ImageView getRepairButton() {
		return repairButton;
	}
	public ImageView getAtmButton() {
		return atmButton;
	}
	public ImageView getDealerButton() {
		return dealerButton;
	}
	/**
	 * Overrides the remembered selection; passing null lets the next press on the current button
	 * run a search again instead of being ignored.
	 */
	public void setSelectedView(View selectedView) {
		this.selectedView = selectedView;
	}
}
