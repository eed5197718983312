/*
 * Fetches directions between two points and draws the result as a polyline on the map. drawRoute
 * builds the request URL and starts RouteDownloader; its onPostExecute, on the UI thread, starts
 * RouteParser with the raw JSON, so the work runs as two chained tasks. The downloader shows the
 * shared progress dialog and the parser dismisses it. On an OK status the parser copies the start
 * and end addresses, distance and duration into fields, replaces the earlier route polyline,
 * centres the camera on the route's first point and hands the polyline to the ActivityMap;
 * otherwise it shows a toast.
 */
package dvms.driverplus.places;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import dvms.driverplus.ActivityMap;
import dvms.driverplus.R;
import dvms.driverplus.model.DirectionsParser;
import dvms.driverplus.util.DriverUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class RouteDrawer {

	private GoogleMap googleMap;
	private Context context;

	/**
	 * Rebuilt for each route in the loop, so after the loop it holds the last route's options,
	 * which are the ones added to the map.
	 */
	private PolylineOptions polylineOptions;
	/**
	 * This and the next three fields are filled from DirectionsParser in the background task, only
	 * when the status is OK.
	 */
	private String startAddress;
	private String endAddress;
	private String distanceText;
	private String durationText;
	/**
	 * The polyline currently drawn by this instance; removed before a new one is added, so at most
	 * one route from it stays visible.
	 */
	private Polyline route;


	/**
	 * Shared by both inner tasks: created by RouteDownloader.onPreExecute and dismissed by
	 * RouteParser.onPostExecute.
	 */
	private ProgressDialog progressDialog; 
	public RouteDrawer(GoogleMap googleMap, Context context) {
		this.googleMap = googleMap;
		this.context = context;
	}	

	/** A method to download json data from url */
	private String downloadUrl(String strUrl) throws IOException {
        // Same download approach as the search task: lines joined without separators, errors
        // logged and an empty string returned; the body is also written to the debug log.
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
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
        DriverUtils.logInfo("-=-=-=-=-=-===-=-=-=-=-=-=-=-=-=-");
        DriverUtils.logDebug(data);
        DriverUtils.logInfo("-=-=-=-=-=-===-=-=-=-=-=-=-=-=-=-");
        return data;
    }
	private String buildDirectionsUrl(LatLng begin, LatLng end) {
		// Coordinates use Double's string form, so origin 10.5, 106.7 becomes origin=10.5,106.7.
		String str_origin = "origin=" + begin.latitude + ","	+ begin.longitude;
		// Destination of route
		String str_dest = "destination=" + end.latitude + "," + end.longitude;
		// Sensor parameter
		String sensor = "sensor=false";
		// Building the parameters to the web service
		String parameters = str_origin + "&" + str_dest + "&" + sensor;
		// Output format
		String url = DriverUtils.googleApiUrl + "/maps/api/directions/json?"
				+ parameters;

		return url;
	}

	/**
	 * AsyncTask.execute is called here, so drawRoute is called from the UI thread.
	 */
	public void drawRoute(LatLng begin, LatLng end) {
		// Getting URL to the Google Directions API
		String url = buildDirectionsUrl(begin, end);
		RouteDownloader downLoadTask = new RouteDownloader();
		// Start downloading json data from Google Directions API
		downLoadTask.execute(url);

	}

	/** A class to download data from Google Directions URL */
	private class RouteDownloader extends
			AsyncTask<String, Void, String> {

		// Downloading data in non-ui thread
		@Override
		protected String doInBackground(String... url) {
			// For storing data from web service
			String data = "";

			// An empty result still goes to the parser, where the JSONObject constructor throws
			// and routes stays null, leading to the not-found toast.
			try {
				// Fetching the data from web service
				data = downloadUrl(url[0]);
			} catch (Exception e) {
				Log.d("Background Task", e.toString());
			}
			return data;
		}

		// Executes in UI thread, after the execution of
		// doInBackground()
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			RouteParser routeParserTask = new RouteParser();

			// Starting Parsing the JSON string
			routeParserTask.execute(result);
		}
		
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(context);
			progressDialog.setCancelable(true);
			progressDialog.setMessage(context.getString(R.string.msg_wait));
			progressDialog.show();
		}
		
	}

	/** A class to parse the Google Directions in JSON format */
	private class RouteParser extends
			AsyncTask<String, Integer, List<List<HashMap<String, String>>>> {

		// Parsing the data in non-ui thread
		@Override
		protected List<List<HashMap<String, String>>> doInBackground(
				String... jsonData) {

			JSONObject jObject;
			List<List<HashMap<String, String>>> routes = null;

			try {
				jObject = new JSONObject(jsonData[0]);
				String status = jObject.getString("status");
				// Any status other than OK returns null, which the UI step reports as no route
				// found.
				if(status.equalsIgnoreCase("OK")){
					DirectionsParser parser = new DirectionsParser();
					routes = parser.parseRoutes(jObject);

					startAddress = parser.getStartAddress();
					endAddress = parser.getEndAddress();
					distanceText = parser.getDistanceText();
					durationText = parser.getDurationText();
				} else {
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return routes;
		}

		// Executes in UI thread, after the parsing process
		@Override
		protected void onPostExecute(List<List<HashMap<String, String>>> result) {
			if(progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			ArrayList<LatLng> points = null;
			// Traversing through all the routes
			if(result != null){
				for (int i = 0; i < result.size(); i++) {
					points = new ArrayList<LatLng>();
					polylineOptions = new PolylineOptions();

					// Fetching i-th route
					List<HashMap<String, String>> path = result.get(i);

					// Fetching all the points in i-th route
					for (int j = 0; j < path.size(); j++) {
						HashMap<String, String> point = path.get(j);

						double lat = Double.parseDouble(point.get("lat"));
						double lng = Double.parseDouble(point.get("lng"));
						LatLng position = new LatLng(lat, lng);

						points.add(position);
					}

					// Adding all the points in the route to LineOptions
					polylineOptions.addAll(points);
					polylineOptions.width(8.0f);
					// Alpha 128 draws the line half transparent.
					polylineOptions.color(Color.argb(128, 0, 102, 176));
					polylineOptions.geodesic(true);
					polylineOptions.zIndex(1.0f);

				}

				// Remove the previously drawn route before adding the new one
				if (route != null && route.isVisible()) {
					route.remove();
					route = null;
				}
				route = googleMap.addPolyline(polylineOptions);

				polylineOptions.width(15.0f);
				polylineOptions.color(Color.argb(128, 255, 128, 128));
				polylineOptions.geodesic(true);


				// The camera keeps its current zoom and resets bearing to north, so only the
				// centre moves to the route's start.
				LatLng begin = route.getPoints().get(0);
				CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(begin) // centre
				.zoom(googleMap.getCameraPosition().zoom)
				.bearing(0.0f)
				.build();

				googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
				// Sets the shared flag in DriverUtils once a route has been drawn.
				DriverUtils.locationEnabled = true;

				try {
					ActivityMap activity = (ActivityMap)context;
					// The activity's previous polyline is removed and replaced with this route so
					// the activity can remove it later; a context that is not an ActivityMap only
					// prints the cast error.
					if (activity.getPolyline() != null && activity.getPolyline().isVisible()) {
						activity.getPolyline().remove();
					}
					activity.setPolyline(route);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Reached for a null result, from a non-OK status, an empty download or a parse
				// error.
				DriverUtils.logInfo("Loi xay ra khi parser de ve polyline");
				Toast.makeText(context, "Sorry not found route, Please try again.", Toast.LENGTH_SHORT).show();
			}
		}
	}

}
