/*
 * Shows one place's details, taken from the "place_detail" bundle extra, and can open that place
 * on a map. onCreate reads string values for the name, vicinity, coordinates, address, phones,
 * website, url and rating. Each optional row whose value is "-NA-" is hidden. Name, address, icon
 * URL and coordinates are kept in fields for the map menu action, which passes them to
 * ActivityMap. The "isopenmap" flag hides the first menu item.
 */
package dvms.driverplus;

import ads.lib.AdsSmall;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import dvms.driverplus.dialog.MessageDialog;
import dvms.driverplus.util.DriverUtils;

public class ActivityPlaceDetail extends AppCompatActivity {
	private TextView nameView, vicinityView, addressView, locationView,
			phoneView, websiteView, internationalPhoneView, urlView;
	private RatingBar ratingBar;
	private ImageView iconView;
	
	/**
	 * Kept after onCreate so the map action can forward them.
	 */
	private String placeName, placeAddress, iconUrl;
	private double latitude, longitude;
	/**
	 * Stays false when the flag is not set in the bundle.
	 */
	private boolean fromMap = false;

	private void initViews() {
		nameView = (TextView) findViewById(R.id.placedetail_name);
		addressView = (TextView) findViewById(R.id.placedetail_address);
		vicinityView = (TextView) findViewById(R.id.placedetail_vinicity);
		locationView = (TextView) findViewById(R.id.placedetail_loc);
		phoneView = (TextView) findViewById(R.id.placedetail_phone);
		internationalPhoneView = (TextView) findViewById(R.id.placedetail_international_phone);
		websiteView = (TextView) findViewById(R.id.placedetail_website);
		urlView = (TextView) findViewById(R.id.placedetail_url);
		ratingBar = (RatingBar) findViewById(R.id.placedetail_rate);
		iconView = (ImageView) findViewById(R.id.placedetail_icon);
		if (DriverUtils.isNetworkConnected(this)) {
			AdsSmall ads = (AdsSmall) findViewById(R.id.ads_small);
			Button close = (Button) findViewById(R.id.ad_btn_close);
			DriverUtils.showAdsWithButton(this, ads, close);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// change language
		DriverUtils.applySavedLanguage(this);
		setContentView(R.layout.layout_place_detail);
		// action bar
		DriverUtils.setupActionBarResTitle(this, getSupportActionBar(),
				R.string.label_place_title);
		initViews();
		Intent intent = getIntent();
		Bundle bundle = intent.getBundleExtra("place_detail");
		try {
			fromMap = bundle.getBoolean("isopenmap");
		} catch (Exception e) {
		}
		placeName = bundle.getString("name");
		String vicinity = bundle.getString("vicinity");
		// Coordinates arrive as strings and are parsed to double here.
		latitude = Double.parseDouble(bundle.getString("lat"));
		longitude = Double.parseDouble(bundle.getString("lng"));
		placeAddress = bundle.getString("formatted_address");
		String phone = bundle.getString("formatted_phone");
		iconUrl = bundle.getString("icon");
		String website = bundle.getString("website");
		float rating = 0;
		// If the rating string does not parse, the rating stays 0.
		try {
			rating = Float.parseFloat(bundle.getString("user_ratings_total"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		String internationalNumber = bundle
				.getString("international_phone_number");
		String url = bundle.getString("url");

		nameView.setText(placeName);
		vicinityView.setText(vicinity);
		locationView.setText(getString(R.string.label_place_loc) + " ("
				+ latitude + "," + longitude + ")");
		if (!placeAddress.equals("-NA-")) {
			addressView.setText(getString(R.string.label_place_address) + " "
					+ placeAddress);
		} else {
			addressView.setVisibility(View.GONE);
		}
		if (!phone.equals("-NA-")) {
			phoneView.setText(getString(R.string.label_place_phone) + " "
					+ phone);
		} else {
			phoneView.setVisibility(View.GONE);
		}
		if (!internationalNumber.equals("-NA-")) {
			internationalPhoneView.setText(getString(R.string.label_place_international_phone) + " " + internationalNumber);
		} else {
			internationalPhoneView.setVisibility(View.GONE);
		}
		
		if (!website.equals("-NA-")) {
			websiteView.setText(getString(R.string.label_place_website) + " "
					+ website);
		} else {
			websiteView.setVisibility(View.GONE);
		}

		if (!url.equals("-NA-")) {
			urlView.setText(getString(R.string.label_place_url)
					+ " "
					+ url);
		} else {
			urlView.setVisibility(View.GONE);
		}
		
		// rating is capped at 5 stars
		float numStars = rating > 5 ? 5 : rating;
		// The rating is capped at 5: 3.5 stays 3.5, while 12 becomes 5.
		ratingBar.setRating(numStars);
		// The icon view is always hidden; iconUrl is only passed on to the map.
		iconView.setVisibility(View.GONE);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.menu_goto_map, menu);
	    // When opened from the map, the first item of the inflated menu is hidden.
	    if (fromMap) {
	    	menu.getItem(0).setVisible(false);
	    }
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			finish();
			break;
		// Opening the map needs a network connection and an enabled GPS or network location
		// provider. Otherwise a location dialog or the no-connection notice is shown.
		case R.id.action_goto_map:
			if (DriverUtils.isNetworkConnected(this)) {
				if (DriverUtils.isGpsEnabled(this) || DriverUtils.isNetworkProviderEnabled(this)) {
					Intent intent = new Intent(this, ActivityMap.class);
					// latitude, longitude, name, address of shop
					Bundle mapBundle = new Bundle();
					mapBundle.putDouble("lat", latitude);
					mapBundle.putDouble("lng", longitude);
					mapBundle.putString("title", placeName);
					mapBundle.putString("address", placeAddress);
					mapBundle.putBoolean("hot", false);
					// "avatar" is added only for a non-null, non-empty icon URL.
					if (iconUrl != null && !iconUrl.equals("")) {
						mapBundle.putString("avatar", iconUrl);
					}
					mapBundle.putInt("googleormyserver", 1);
					// ActivityMap receives the whole bundle under the "packagesearch" extra.
					intent.putExtra("packagesearch", mapBundle);
					startActivity(intent);
				} else {
					DriverUtils.showLocationDialog(this);
				}
			} else {
				MessageDialog.newResourceMessageNoClose(
						R.string.app_name, R.string.msg_notice_internet).show(getSupportFragmentManager(), "msgnotice");
			}
			
			break;
		}
		return super.onOptionsItemSelected(item);
	}

}
