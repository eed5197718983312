/*
 * Runs a place text search on a background thread and redraws the map with the results.
 * onPreExecute shows a progress dialog. doInBackground passes its string arguments to fetchPlaces,
 * which builds the request URL, downloads the body and parses it only when the response status is
 * OK, also handing the raw JSON to the ActivityMap context. onPostExecute passes the parsed list
 * to showMarkers on the UI thread, which replaces every marker on the map and refills the caller's
 * marker-to-place map.
 */
package dvms.driverplus.places;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import dvms.driverplus.ActivityMap;
import dvms.driverplus.R;
import dvms.driverplus.dialog.MessageDialog;
import dvms.driverplus.avatar.AvatarLoader;
import dvms.driverplus.util.DriverUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Runs a Places text search, parses the results, and draws one marker per place. It records each
 * marker's getId() value against the place id in the shared map.
 */
public class DealMapTask extends AsyncTask {
	/**
	 * Cast to ActivityMap in both fetchPlaces and showMarkers, so the task must be created from
	 * that activity.
	 */
	private Context context;
	private GoogleMap map;
	private Dialog dialog;
	private int iconResId;
	private android.support.v4.app.FragmentManager fragmentManager;
	private AvatarLoader markerIconLoader;
	private ProgressDialog progressDialog;
	/**
	 * Owned by the caller and shared with it; cleared and refilled only when a non-empty result
	 * arrives, so an empty or failed search leaves the previous mapping in place.
	 */
	private HashMap<String, String> markerPlaceIds;
	/**
	 * Inflated once on first use and reused for every place; each iteration overwrites its text
	 * and image and renders it to a bitmap before the next place changes it.
	 */
	private View customMarkerView;

	public DealMapTask(Context context, GoogleMap gooleMap, int iconId,
			android.support.v4.app.FragmentManager fragmentManager,
			HashMap<String, String> markerPlaceIds, Dialog dialog,
			AvatarLoader markerIconLoader) {
		super();
		this.context = context;
		this.map = gooleMap;
		this.iconResId = iconId;
		this.fragmentManager = fragmentManager;
		this.markerPlaceIds = markerPlaceIds;
		this.dialog = dialog;
		this.markerIconLoader = markerIconLoader;
	}

	/** A method to download JSON data from url */
	private String downloadUrl(String strUrl) throws IOException {
		// The regex replaces everything from "key=" up to the next "&" with asterisks, so the key
		// value never reaches the log.
		DriverUtils.logError("Link to Google ["
				+ strUrl.replaceAll("key=[^&]*", "key=***") + "]");
		// Stays empty when the download throws, because the exception is caught and only logged;
		// fetchPlaces then fails to parse "" as JSON and returns null.
		String data = "";
		InputStream iStream = null;
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(strUrl);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.connect();
			iStream = urlConnection.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(
					iStream));
			StringBuffer sb = new StringBuffer();
			String line = "";
			while ((line = br.readLine()) != null) {
				// readLine strips line terminators, so the lines are joined without newlines; JSON
				// parsing does not depend on them.
				sb.append(line);
			}
			data = sb.toString();
			br.close();
		} catch (Exception e) {
			Log.d("Exception while downloading url", e.toString());
		} finally {
			if (iStream != null)
				iStream.close();
			urlConnection.disconnect();
		}
		return data;
	}

	/**
	 * Example: query "coffee shop", lang "en", latitude "10.7", longitude "106.6", type "cafe"
	 * gives
	 * ".../textsearch/json?query=coffee+shop&location=10.7,106.6&radius=<searchRadius>&language=en&types=cafe&key=<mapsApiKey>",
	 * since URLEncoder turns spaces into "+".
	 */
	private String buildSearchUrl(String query, String lang, String latitude,
			String longitude, String type) {
		// Falls back to the raw query if encoding fails
		String encodedQuery = query;
		try {
			encodedQuery = URLEncoder.encode(query, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		StringBuilder links = new StringBuilder(
				DriverUtils.googleApiUrl + "/maps/api/place/textsearch/json?");
		links.append("query=" + encodedQuery);
		// Location and radius are added only when both coordinates are non-empty; if either is ""
		// the search is sent without a location bias.
		if (!latitude.equals("") && !longitude.equals("")) {
			links.append("&location=" + latitude + "," + longitude);
			links.append("&radius=" + DriverUtils.searchRadius);
		}
		links.append("&language=" + lang);
		links.append("&types=" + type);
		links.append("&key=" + DriverUtils.mapsApiKey);
		return links.toString();
	}

	/**
	 * Expects at least five strings in this order: query, language, latitude, longitude, place
	 * type.
	 */
	protected List<HashMap<String, String>> fetchPlaces(String... params) {
		DriverUtils.logError("Lay du lieu tu internet");
		String url = buildSearchUrl(params[0], params[1], params[2], params[3],
				params[4]);
		DriverUtils.logError(url.replaceAll("key=[^&]*", "key=***"));
		String data = null;
		PlaceTextParser parser = new PlaceTextParser();
		// Fetching the data from web service
		try {
			data = downloadUrl(url);
			JSONObject _topOject = new JSONObject(data);
			// Only parse the data when the service reports success
			String status = _topOject.getString("status");
			// Any other status falls through to the final return null, which showMarkers handles
			// the same way as an empty list.
			if (status.equals("OK")) {
				((ActivityMap) context).setJsonData(data);
				return parser.parse(_topOject);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return null;
	}

	/**
	 * Runs on the UI thread through onPostExecute, so map and view changes are made here.
	 */
	protected void showMarkers(List<HashMap<String, String>> list) {
		super.onPostExecute(list);
		// With a null context nothing is done, not even dismissing the progress dialog.
		if (this.context != null) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// Null (failed request or non-OK status) and empty lists both lead to the not-found
			// message below.
			if (list != null && list.size() > 0) {
				if (dialog != null) {
					dialog.dismiss();
				}

				// Clearing both together keeps markerPlaceIds in step with the markers actually on
				// the map.
				map.clear();
				markerPlaceIds.clear();
				LatLng latlng = null;
				if (((ActivityMap) this.context).getCurrentLocation() != null) {
					latlng = new LatLng(((ActivityMap) this.context)
							.getCurrentLocation().getLatitude(),
							((ActivityMap) this.context).getCurrentLocation()
									.getLongitude());
				}
				// When map.getMyLocation() is non-null, it takes precedence over the activity's current
				// location. If both are null, no "You here" marker is added.
				if (map.getMyLocation() != null) {
					latlng = new LatLng(map.getMyLocation().getLatitude(), map
							.getMyLocation().getLongitude());
				}
				// The red "You here" marker is added first and handed to the activity through
				// setMyMarker.
				if (latlng != null) {
					MarkerOptions options = new MarkerOptions();
					options.icon(BitmapDescriptorFactory
							.defaultMarker(BitmapDescriptorFactory.HUE_RED));
					options.position(latlng);
					options.title("You here");
					((ActivityMap) this.context).setMyMarker(map
							.addMarker(options));
				}
				for (int i = 0; i < list.size(); i++) {
					MarkerOptions options = new MarkerOptions();
					HashMap<String, String> hmPlace = list.get(i);
					// Coordinates come back from the parser as strings; a missing "lat" or "lng"
					// entry makes parseDouble throw.
					double lat = Double.parseDouble(hmPlace.get("lat"));
					double lng = Double.parseDouble(hmPlace.get("lng"));
					String name = hmPlace.get("place_name");
					String vicinity = hmPlace.get("formatted_address");
					LatLng _latlng = new LatLng(lat, lng);
					String placeId = hmPlace.get("place_id");
					options.position(_latlng);
					options.title(name);
					options.snippet(vicinity);
					if (customMarkerView == null) {
						LayoutInflater inflater = (LayoutInflater) this.context
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						customMarkerView = inflater.inflate(
								R.layout.map_custom_marker_layout, null);
					}
					TextView tv = (TextView) customMarkerView
							.findViewById(R.id.custom_marker_tv_vehicle);
					ImageView iv = (ImageView) customMarkerView
							.findViewById(R.id.custom_marker_tv_icon);
					tv.setText(name);
					tv.setShadowLayer(1.5f, 1f, 1f, this.context.getResources()
							.getColor(R.color.color_bg_blue_lot));
					iv.setImageResource(iconResId);
					// The bitmap captures the view as it is at this moment, with this place's name
					// and icon.
					options.icon(BitmapDescriptorFactory
							.fromBitmap(DriverUtils.viewToBitmap(this.context,
									customMarkerView)));
					Marker marker = map.addMarker(options);
					markerIconLoader.loadAvatar(hmPlace.get("icon"), marker, name);
					// Keyed by the marker's id so the place id can be recovered later from a
					// Marker on this map.
					markerPlaceIds.put(marker.getId(), placeId);
				}

			} else {
				DriverUtils.logInfo("Sorry! nothing to show");
				MessageDialog.newResourceMessageNoClose(
						R.string.app_name, R.string.msg_notice_placenotfound)
						.show(fragmentManager, "msgnotice");
			}
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Back can dismiss the dialog but a touch outside cannot; dismissing it does not cancel
		// the task.
		progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setMessage(context.getString(R.string.msg_wait));
		progressDialog.show();
	}

	@Override
	protected Object doInBackground(Object[] params) {
		// The cast succeeds only when execute receives an actual String[] array; passing separate
		// arguments would arrive as an Object[] and throw ClassCastException.
		return fetchPlaces((String[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		showMarkers((List<HashMap<String, String>>) result);
	}

}
