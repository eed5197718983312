/*
 * Lists the results of one category, taken from the "packagecategorydetail" bundle: a display
 * name, raw JSON text, and a source code. Code 1 sends the text to loadDeals, which parses a JSON
 * array into Deal objects for a CategoryDetailAdapter. Code 2 sends it to loadDetailList, which
 * parses a JSON object with PlaceTextParser for a PlaceAdapter. Any other code leaves the list
 * empty and shows no message. initViews must run before either loader, because both set the
 * adapter on listView.
 */
package dvms.driverplus;

import ads.lib.AdsSmall;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import dvms.driverplus.adapter.CategoryDetailAdapter;
import dvms.driverplus.adapter.PlaceAdapter;
import dvms.driverplus.dialog.MessageDialog;
import dvms.driverplus.model.Deal;
import dvms.driverplus.places.PlaceTextParser;
import dvms.driverplus.util.DriverUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityCategoryListDeal extends AppCompatActivity {
	private ListView listView;
	private TextView copyrightView;

	/**
	 * A null response, a JSON error, or an array with no usable entries all end in the same
	 * not-found dialog.
	 */
	private void loadDeals(String respoon) {
		if (respoon != null) {
			try {
				JSONArray jsArr = new JSONArray(respoon);

				List<Deal> list = new ArrayList<Deal>();
				for (int i = 0; i < jsArr.length(); i++) {
					// JSON null entries are skipped, so "[null, {…}]" gives a one-item list.
					if (!jsArr.isNull(i)) {
						JSONObject js = jsArr.getJSONObject(i);

						Deal d = new Deal();

						// Every key is read with a strict getter, so a single entry that lacks a
						// key throws JSONException. That drops the entries already parsed and
						// shows the not-found dialog.
						int iddeal = js.getInt("iddeal");
						d.setId(iddeal);

						String title = js.getString("title");
						d.setTitle(title);

						String hotdescription = js.getString("hotdescription");
						d.setHotDescription(hotdescription);

						String des = js.getString("description");
						d.setDescription(des);

						String hot = js.getString("hot");
						d.setHot(hot);

						double latitude = js.getDouble("latitude");
						d.setLatitude(latitude);

						double longitude = js.getDouble("longitude");
						d.setLongitude(longitude);

						String image = js.getString("image");
						d.setImage(image);

						String contact = js.getString("contact");
						d.setContact(contact);

						String address = js.getString("address");
						d.setAddress(address);

						String phone = js.getString("phone");
						d.setPhone(phone);

						String link = js.getString("link");
						d.setLink(link);

						String avatar = js.getString("avatar");
						d.setAvatar(avatar);

						list.add(d);
						DriverUtils.logError(d.getTitle() + "===" + d.getId() + "=== location [" + d.getLatitude() + "," + d.getLongitude() + "]");
					}
				}
				// An empty result, for example "[]", shows the dialog here instead of an empty
				// list.
				if (list.size() > 0) {
					DriverUtils.logError("list size [" + list.size() + "]");
					CategoryDetailAdapter adp = new CategoryDetailAdapter(this, list);
					listView.setAdapter(adp);
				} else {
					DriverUtils.logError("list size [" + list.size() + "]");
					MessageDialog.newResourceMessageNoClose(R.string.app_name,
							R.string.msg_notice_categroydetail_notfound).show(getSupportFragmentManager(), "msgnotice");
				}
				// Returning here keeps the fallback dialog below from showing a second time after
				// a parse that completed.
				return;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		MessageDialog.newResourceMessageNoClose(R.string.app_name,
				R.string.msg_notice_categroydetail_notfound).show(getSupportFragmentManager(), "msgnotice");
	}

	/**
	 * As in loadDeals, a parse failure here shows the not-found message.
	 */
	private void loadDetailList(String respoon) {
		// Logs the whole raw response before parsing.
		DriverUtils.logInfo(respoon);
		PlaceTextParser parser = new PlaceTextParser();
		try {
			// Here the response must be a JSON object, while loadDeals expects an array; any
			// exception raised while parsing or building the adapter ends in the not-found dialog.
			List<HashMap<String, String>> listPlaces = parser.parse(new JSONObject(respoon));
			PlaceAdapter ad = new PlaceAdapter(this, listPlaces, getSupportFragmentManager());
			listView.setAdapter(ad);
		} catch (Exception e) {
			MessageDialog.newResourceMessageNoClose(R.string.app_name,
					R.string.msg_notice_categroydetail_notfound).show(getSupportFragmentManager(), "msgnotice");
		}
	}

	private void initViews() {
		listView = (ListView) findViewById(R.id.categorydetail_lv);
		copyrightView = (TextView) findViewById(R.id.tv_copyright);
		
		// The small ad view and its close button are set up only when a network is connected.
		if (DriverUtils.isNetworkConnected(this)) {
			DriverUtils.showAdsWithButton(this, (AdsSmall) findViewById(R.id.ads_small),
					(Button) findViewById(R.id.ad_btn_close));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		DriverUtils.applySavedLanguage(this);
		setContentView(R.layout.category_layout_list_deal);

		 DriverUtils.logError("Tao lai cate list detail");

		initViews();

		Intent it = getIntent();
		Bundle bD = it.getBundleExtra("packagecategorydetail");
		if (bD != null) {
			String name = bD.getString("categoryname");
			DriverUtils.setupActionBarTitle(this, getSupportActionBar(), name);
			String detail = bD.getString("categorydetail");
			int googleorserver = bD.getInt("categorygoogleorserver");
			// 1 and 2 are the only handled source codes; for any other value the list stays empty.
			if (googleorserver == 1) {
				loadDeals(detail);
			} else if (googleorserver == 2) {
				loadDetailList(detail);
			}
		} else {
			DriverUtils.setupActionBarResTitle(this, getSupportActionBar(), R.string.app_name);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The Up button closes this screen, and the item still falls through to the
			// superclass.
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
