/*
 * Searches for nearby places of one type and draws them on the map. Each result becomes a custom
 * marker, and markerPlaceIds, a map shared with the caller, is refilled with each marker's id and
 * its place_id. In online mode fetchPlaces downloads the nearby-search JSON from
 * DriverUtils.googleApiUrl and hands the raw text to the activity through setJsonData; in offline
 * mode the first parameter is itself the JSON to parse. AsyncTask fixes the order: onPreExecute
 * shows a wait dialog, doInBackground calls fetchPlaces, and onPostExecute passes the list to
 * showResults. The context must be an ActivityMap, since the online path and showResults both cast
 * it.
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
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class NearbyPlacesTask extends AsyncTask {
    /**
     * Raw text of the last download, kept for logging and for setJsonData.
     */
    private String response;
    private int iconResId;
    /**
     * When true, fetchPlaces skips the network and parses params[0] as JSON.
     */
    private boolean offlineMode;
    private ProgressDialog progressDialog;
    private GoogleMap map;
    /**
     * Inflated on the first marker and reused afterwards; its text and icon are overwritten before
     * each marker is rendered to a bitmap.
     */
    private View markerView;
    private Context context;
    private android.support.v4.app.FragmentManager fragmentManager;
    /**
     * Owned by the caller; showResults clears it together with the map whenever it draws a
     * non-empty result, so marker ids never point at markers from an earlier search.
     */
    private HashMap<String,String> markerPlaceIds;

    /**
     * Always creates a task in online mode.
     */
    public NearbyPlacesTask(Context context, GoogleMap map, int iconResId, android.support.v4.app.FragmentManager fragmentManager, HashMap<String,String> markerPlaceIds) {
        this.response = null;
        this.offlineMode = false;
        this.context = context;
        this.map = map;
        this.iconResId = iconResId;
        this.fragmentManager = fragmentManager;
        this.markerPlaceIds = markerPlaceIds;
    }

    /**
     * offlineMode is first reset and then set from the argument, so the argument wins.
     */
    public NearbyPlacesTask(Context context, GoogleMap map, int iconResId, boolean offlineMode, android.support.v4.app.FragmentManager fragmentManager, HashMap<String,String> markerPlaceIds) {
        this.response = null;
        this.offlineMode = false;
        this.context = context;
        this.map = map;
        this.iconResId = iconResId;
        this.offlineMode = offlineMode;
        this.fragmentManager = fragmentManager;
        this.markerPlaceIds = markerPlaceIds;

    }

    /**
     * Any failure while connecting or reading is logged and swallowed, so the method returns ""
     * instead of throwing; only the close calls in finally can raise IOException. Lines are joined
     * without separators, which JSON tolerates.
     */
    private String download(String strUrl) throws IOException {
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(strUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();
            iStream = urlConnection.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
            StringBuffer sb = new StringBuffer();
            String line = "";
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            data = sb.toString();
            br.close();
        } catch (Exception e) {
            Log.d("Exception while downloading url", e.toString());
        } finally {
            if (iStream != null) {
                iStream.close();
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return data;
    }

    private String buildNearbyUrl(String type, String latt, String longt, String radius) {
        String language = DriverUtils.getSetting(context, "language");
        if(language.equals("-1")) language = "en";
        // Example: type "gas_station", latt "21.02", longt "105.85", radius "1500" and no saved
        // language give location=21.02,105.85&radius=1500&types=gas_station&language=en after the
        // nearbysearch path. Values are inserted as given, without URL encoding.
        return DriverUtils.googleApiUrl + "/maps/api/place/nearbysearch/json?" + "location=" + latt + "," + longt + "&radius=" + radius + "&types=" + type + "&language=" + language + "&sensor=true&key=YOUR_API_KEY";
    }

    /**
     * Online mode expects params as type, latitude, longitude, radius; offline mode expects only
     * the JSON text in params[0]. Returns null on any download or parse failure, which showResults
     * treats like an empty result.
     */
    protected List<HashMap<String, String>> fetchPlaces(String... params) {

        String requestUrl;

        if (this.offlineMode) {
            // In offline mode the first parameter already holds the cached JSON response
            DriverUtils.logError("Bo qua internet");
            NearbyPlacesParser nearbyPlacesParser = new NearbyPlacesParser();
            try {
                return nearbyPlacesParser.parse(new JSONObject(params[0]));
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else {
            DriverUtils.logError("lay du lieu tu internet");
            requestUrl = buildNearbyUrl(params[0], params[1], params[2], params[3]);
            DriverUtils.logInfo(requestUrl);
            try {
                // download returns "" on network errors, so such failures surface below when new
                // JSONObject rejects the empty text and null is returned.
                this.response = download(requestUrl);
                DriverUtils.logError(this.response);
            } catch (Exception e2) {
                e2.printStackTrace();
                return null;
            }
            if (this.response != null) {
                NearbyPlacesParser nearbyPlacesParser = new NearbyPlacesParser();
                try {
                    JSONObject jsonObject = new JSONObject(this.response);
                    ((ActivityMap) this.context).setJsonData(this.response);
                    return nearbyPlacesParser.parse(jsonObject);
                } catch (Exception e3) {
                    e3.printStackTrace();
                    return null;
                }
            } else {
                DriverUtils.logError("Data null");
                return null;
            }
        }
    }

    protected void showResults(List<HashMap<String, String>> list) {
        super.onPostExecute(list);
        if (this.context != null) {
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            if (list != null && list.size() > 0) {
                // Clearing happens only for a non-empty result, so a failed or empty search keeps
                // the previous markers and their place ids and shows a message instead.
                this.map.clear();
                this.markerPlaceIds.clear();
                LatLng expectedLocation = null;
                ActivityMap act = ((ActivityMap) this.context);
                if(act.getCurrentLocation() != null){
                    expectedLocation = new LatLng(act.getCurrentLocation().getLatitude(), act.getCurrentLocation().getLongitude());
                }

                // Checked after the activity's location, so the map's own my-location overrides it
                // when available; with neither known, no "You here" marker is drawn.
                if(this.map.getMyLocation() != null){
                    expectedLocation = new LatLng(this.map.getMyLocation().getLatitude(), this.map.getMyLocation().getLongitude());
                }

                if(expectedLocation != null){
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
                    markerOptions.position(expectedLocation);
                    markerOptions.title("You here");
                    act.setMyMarker(this.map.addMarker(markerOptions));
                }



                for (int i = 0; i < list.size(); i++) {
                    MarkerOptions markerOptions = new MarkerOptions();
                    HashMap<String, String> googlePlace = list.get(i);
                    double lat = Double.parseDouble(googlePlace.get("lat"));
                    double lng = Double.parseDouble(googlePlace.get("lng"));
                    String placeName = googlePlace.get("place_name");
                    String vicinity = googlePlace.get("vicinity");
                    LatLng latLng = new LatLng(lat, lng);
                    String place_id = googlePlace.get("place_id");
                    markerOptions.position(latLng);
                    markerOptions.title(placeName);
                    markerOptions.snippet(vicinity);
                    // A null parent is enough here because the view is only drawn to a bitmap and
                    // is never attached.
                    if (this.markerView == null) {
                        this.markerView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.map_custom_marker_layout, null);
                    }
                    TextView tvVehicle = (TextView) this.markerView.findViewById(R.id.custom_marker_tv_vehicle);
                    ImageView tvIcon = (ImageView) this.markerView.findViewById(R.id.custom_marker_tv_icon);
                    tvVehicle.setText(placeName);
                    tvVehicle.setShadowLayer(1.5f, 1.0f, 1.0f, this.context.getResources().getColor(R.color.color_bg_blue_lot));
                    tvIcon.setImageResource(this.iconResId);
                    // The shared view is rendered right after its text and icon are set, so each
                    // bitmap shows its own place even though the view is reused.
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(DriverUtils.viewToBitmap(this.context, this.markerView)));

                    Marker mk = this.map.addMarker(markerOptions);
                   // Keyed by the map's marker id so the caller can look up the place_id for a
                   // marker; the value is "-NA-" when the result had none.
                   this.markerPlaceIds.put(mk.getId(), place_id);
                }
            } else {
                DriverUtils.logInfo("Sorry! nothing to show");
                MessageDialog.newResourceMessageNoClose(R.string.app_name, R.string.msg_notice_placenotfound).show(this.fragmentManager, "msgnotice");
            }
        }
    }

    @Override
    protected Object doInBackground(Object[] args0) {
        return fetchPlaces((String[]) args0);
    }

    @Override
    protected void onPostExecute(Object obj) {
        showResults((List) obj);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        this.progressDialog = new ProgressDialog(this.context);
        this.progressDialog.setCancelable(true);
        // Back can still cancel the dialog but touches outside it cannot; cancelling only hides
        // the dialog and does not stop the task.
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.setMessage(this.context.getString(R.string.msg_wait));
        this.progressDialog.show();
    }
}
