/*
 * Runs a Places text search off the UI thread and shows the results as labelled markers.
 * doInBackground builds the request from five string parameters (query text, language, latitude,
 * longitude, type), downloads the JSON, hands the raw text to the hosting ActivityMap and parses
 * it into one map per place. onPreExecute shows a progress dialog; onPostExecute dismisses it,
 * shows a not-found message when there is nothing to show, and otherwise clears the map and the
 * caller's markerIds, adds a current-location marker when a position is known, and adds one marker
 * per place. The context is cast to ActivityMap, so it must be one.
 */
package dvms.driverplus.places;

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

public class PlaceSearchTask extends AsyncTask<String, Void, List<HashMap<String,String>>> {
	private GoogleMap map;
	private Context context;
	private android.support.v4.app.FragmentManager fragmentManager;
	private boolean cancelled = false;
	private ProgressDialog progressDialog; 
	/**
	 * Owned by the caller: cleared and refilled on every successful search, mapping each added
	 * Marker's id to the place_id of its result.
	 */
	private HashMap<String, String> markerIds;
	private int markerIconRes;
	/**
	 * Inflated once and reused for every place; each marker gets a bitmap snapshot of it, so later
	 * edits do not alter earlier icons.
	 */
	private View markerView;

	public PlaceSearchTask(Context context, GoogleMap map, int markerIconRes, android.support.v4.app.FragmentManager fragmentManager,
			HashMap<String, String> ids) {
		this.context = context;
		this.map = map;
		this.markerIconRes = markerIconRes;
		this.fragmentManager = fragmentManager;
		this.markerIds = ids;
	}

	/** Hides the API key in a URL before it is written to the log */
	private static String maskKey(String url) {
		// An empty key is returned untouched because String.replace with an empty target would
		// insert *** between every character. Example: ...&key=K becomes ...&key=***.
		String apiKey = DriverUtils.mapsApiKey;
		if (url == null || apiKey == null || apiKey.isEmpty()) {
			return url;
		}
		return url.replace(apiKey, "***");
	}
	
	private String fetchJson(String strUrl) throws IOException{
        // Lines are joined without separators, which leaves JSON valid; any download error is
        // logged and the empty string returned, which the JSONObject constructor in doInBackground
        // then rejects.
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        DriverUtils.logError("Link to Google [" + maskKey(strUrl) + "]");
        try{
            URL url = new URL(strUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();
            iStream = urlConnection.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
            StringBuffer sb  = new StringBuffer();

            String line = "";
            while( ( line = br.readLine()) != null){
                sb.append(line);
            }
            data = sb.toString();
            br.close();
        }catch(Exception e){
            Log.d("Exception while downloading url", e.toString());
        }finally{
            if (iStream != null)
                iStream.close();
            urlConnection.disconnect();
        }
        return data;
    }
	
	private String buildSearchUrl(String text, String lang, String lat, String lng, String type) {
    	String apiKey = DriverUtils.mapsApiKey;
        try {
    		// Only the query text is URL-encoded; language and type are appended as given.
    		text = URLEncoder.encode(text, "utf-8");
    	} catch (UnsupportedEncodingException e) {
    		e.printStackTrace();
    	}
        StringBuilder query = new StringBuilder();
        query.append(DriverUtils.googleApiUrl + "/maps/api/place/textsearch/json?");
        query.append("query=" +text);
    	// The location bias is sent only when both coordinates are non-empty. Its radius is taken
    	// from DriverUtils.searchRadius.
    	if (!lat.equals("") && !lng.equals("")) {
			query.append("&location=" + lat + "," + lng);
            query.append("&radius=" + DriverUtils.searchRadius);
    	}
        query.append("&language=" + lang);
    	query.append("&types=" + type);
    	query.append("&key=" + apiKey);
    	return query.toString();
    }

	@Override
	protected List<HashMap<String, String>> doInBackground(String... params) {
		if (cancelled) {
			return null;
		}
		DriverUtils.logError("lay du lieu tu internet");
		// Needs at least five parameters; this runs outside the try, so fewer throw instead of
		// yielding null.
		String query = buildSearchUrl(params[0], params[1], params[2], params[3], params[4]);
		DriverUtils.logInfo(maskKey(query));
		
		// Initializing
		PlaceTextParser placeTextParser = new PlaceTextParser();

		try {
			final String json = fetchJson(query);
			final JSONObject jObject = new JSONObject(json);
			((ActivityMap)context).setJsonData(json);
			// Any failure in download, JSON building or parsing falls through to return null,
			// which onPostExecute treats as no results.
			return placeTextParser.parse(jObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setMessage(context.getString(R.string.msg_wait));
		progressDialog.show();
	}

	// Executes in UI thread, after the execution of
	// doInBackground()
	@Override
	protected void onPostExecute(List<HashMap<String, String>> list) {
		super.onPostExecute(list);
		if (context == null) {
			return;
		}
		if(progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// With no results the map and markerIds are left as they were; only the notice is shown.
		if ( list == null || list.size() <= 0) {
			DriverUtils.logInfo("Sorry! nothing to show");
			MessageDialog.newResourceMessageNoClose(R.string.app_name, R.string.msg_notice_placenotfound)
			.show(fragmentManager, "msgnotice");
			return;
		}
		
		// Clears all the existing markers
		map.clear();
		markerIds.clear();

		ActivityMap mapActivity = (ActivityMap)context;
		LatLng myLuatLng = null;
		if ( mapActivity.getCurrentLocation() != null) {
			myLuatLng = new LatLng(
					mapActivity.getCurrentLocation().getLatitude(),
					mapActivity.getCurrentLocation().getLongitude());
		}
		// When the map also reports a location it overrides the activity's, so the map's own fix
		// wins if both exist.
		if ( map.getMyLocation() != null) {
			myLuatLng = new LatLng(
					map.getMyLocation().getLatitude(),
					map.getMyLocation().getLongitude());
		}
		if(myLuatLng != null){
			MarkerOptions m1 = new MarkerOptions();
			m1.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
			m1.position(myLuatLng);
			m1.title("You here");
			Marker myMarker = map.addMarker(m1);
			mapActivity.setMyMarker(myMarker);
		}

		// Iterator for looping through places
		for (int i = 0; i < list.size(); i++) {
			MarkerOptions markerOptions = new MarkerOptions();
			HashMap<String, String> place = list.get(i);

			// Getting the latitude and longitude
			double lat = Double.parseDouble(place.get("lat"));
			double lng = Double.parseDouble(place.get("lng"));

			// Getting place name
			String placeName = place.get("place_name");

			// Getting vicinity
			String vicinity = place.get("formatted_address");

			LatLng latLng = new LatLng(lat, lng);
			String id = place.get("place_id");
			// Setting the position for the marker
			markerOptions.position(latLng);
			markerOptions.title(placeName);
			markerOptions.snippet(vicinity);
			
			// custom icon
			if (markerView == null) {
				markerView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
	    	        	R.layout.map_custom_marker_layout, null);
			}
	        TextView markerLabel = (TextView) markerView.findViewById(R.id.custom_marker_tv_vehicle);
	        ImageView markerIcon = (ImageView) markerView.findViewById(R.id.custom_marker_tv_icon);
	        markerLabel.setText(placeName);
	        markerLabel.setShadowLayer(1.5f, 1.0f, 1.0f, context.getResources().getColor(R.color.color_bg_blue_lot));
	        markerIcon.setImageResource(markerIconRes);
       	
            // The view is rendered to a bitmap now, before the next iteration rewrites its label
            // and icon.
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(DriverUtils.viewToBitmap(context, markerView)));
            final Marker m = map.addMarker(markerOptions);
            // Stores the map's marker id against the place id, so a tapped marker can be traced
            // back to its place.
            markerIds.put(m.getId(), id);
		}
	}
}
