/*
 * Fetches details for one place and opens ActivityPlaceDetail with them. By default doInBackground
 * treats its first argument as a place id, builds a details URL in the language from settings,
 * downloads and parses it; after setFromJson(true) the first argument is instead parsed directly
 * as a details JSON body. onPostExecute passes the parsed map to showDetails, which copies every
 * entry into a Bundle, adds the fromMap flag as "isopenmap" and starts the detail activity, or
 * shows an empty-details dialog when parsing produced null.
 */
package dvms.driverplus.places;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import dvms.driverplus.ActivityPlaceDetail;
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
import java.util.Iterator;

import org.json.JSONObject;

public class PlaceDetailTask extends AsyncTask {
	/**
	 * Read in doInBackground, so setFromJson must be called before execute to take effect.
	 */
	private boolean fromJson = false;
	/**
	 * The constructor always overwrites this default.
	 */
	private boolean fromMap = true;
	private Context context;
	private android.support.v4.app.FragmentManager fragmentManager;
	/**
	 * Holds whichever body was parsed last, downloaded or supplied by the caller.
	 */
	private String responseBody;
	private ProgressDialog progressDialog;

	public PlaceDetailTask(Context context, android.support.v4.app.FragmentManager fragmentManager,
			boolean fromMap) {
		super();
		this.context = context;
		this.fragmentManager = fragmentManager;
		this.fromMap = fromMap;
	}

	/** A method to download JSON data from url */
	private String downloadUrl(String strUrl) throws IOException {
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

	/** Builds the place details URL in the configured language */
	public String buildDetailsUrl(String placeid) {

		// A stored value of "-1" is replaced by "en", so the request always carries a language.
		String lang = DriverUtils.getSetting(context, "language");
		if (lang.equals("-1")) {
			lang = "en";
		}
		String _placeReference = "placeid=" + placeid;
		String language = "&language=" + lang;
		String parameters = _placeReference + language + "&" + "key=YOUR_API_KEY";
		String output = "json";
		String url = DriverUtils.googleApiUrl + "/maps/api/place/details/"
				+ output + "?" + parameters;
		return url;
	}

	/**
	 * params[0] is a place id when fromJson is false and a JSON body when it is true; a null JSON
	 * argument returns null straight away.
	 */
	protected HashMap<String, String> fetchDetails(String... params) {
		if (fromJson) {
			if (params[0] == null) {
				return null;
			} else {
				responseBody = params[0];
				PlaceDetailsParser parser = new PlaceDetailsParser();
				try {
					JSONObject json = new JSONObject(responseBody);
					return parser.parse(json);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}
		} else {
			String url = buildDetailsUrl(params[0]);
			DriverUtils.logInfo(url.replaceAll("key=[^&]*", "key=***"));
			try {
				// downloadUrl logs and swallows its own failures and returns "", so an unreachable
				// server ends in the JSON parse below failing and returning null.
				responseBody = downloadUrl(url);
				DriverUtils.logError(responseBody);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			if (responseBody != null) {
				PlaceDetailsParser parser = new PlaceDetailsParser();
				try {
					// Any body that is not a JSON object, including "", throws here and the method
					// returns null.
					JSONObject json = new JSONObject(responseBody);
					return parser.parse(json);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			} else {
				DriverUtils.logError("Data null");
				return null;
			}
		}
	}

	protected void showDetails(HashMap<String, String> result) {
		super.onPostExecute(result);
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (result != null) {
			Bundle bundle = new Bundle();
			// Every entry is copied as a string, so the detail activity receives the parser's keys
			// unchanged.
			Iterator it = result.keySet().iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				String value = result.get(key);
				bundle.putString(key, value);
			}
			Intent intent = new Intent(context, ActivityPlaceDetail.class);
			// Put after the copy, so it replaces any parsed entry that happened to use the
			// "isopenmap" key.
			bundle.putBoolean("isopenmap", fromMap);
			intent.putExtra("place_detail", bundle);
			context.startActivity(intent);
		} else {
			MessageDialog.newResourceMessageNoClose(R.string.app_name,
					R.string.msg_empty_placedetail).show(
					fragmentManager, "msgnotice");
		}
	}

	public void setFromJson(boolean fromJson) {
		this.fromJson = fromJson;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		// Requires execute to be given a real String[] array; separate arguments would make this
		// cast throw.
		return fetchDetails((String[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		showDetails((HashMap<String, String>) result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(true);
		// Unlike the search tasks, a touch outside also dismisses this dialog; the task still
		// completes and opens the next screen.
		progressDialog.setCanceledOnTouchOutside(true);
		progressDialog.setMessage(context.getString(R.string.msg_wait));
		progressDialog.show();
	}

}
