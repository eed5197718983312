/*
 * Runs a place text search for a category in the background and, on success, opens
 * ActivityCategoryListDeal with the unparsed JSON. onPreExecute shows a progress dialog,
 * doInBackground hands the string arguments to fetchResult, which builds the URL, downloads the
 * body and returns it only when its status is OK, and onPostExecute passes that string to
 * showResult. showResult either starts the list activity with the body and category name in a
 * bundle or shows a not-found dialog.
 */
package dvms.driverplus.places;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import dvms.driverplus.ActivityCategoryListDeal;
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

import org.json.JSONObject;

public class NearbyDealsTask extends AsyncTask {
	private Context context;
	private android.support.v4.app.FragmentManager fragmentManager;
	private ProgressDialog progressDialog;
	/**
	 * Not used in the request; only forwarded to the next screen under "categoryname".
	 */
	private String categoryName;

	public NearbyDealsTask(Context context, String categoryName,
			android.support.v4.app.FragmentManager fragmentManager) {
		super();
		this.context = context;
		this.categoryName = categoryName;
		this.fragmentManager = fragmentManager;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new ProgressDialog(context);
		// Back can dismiss the dialog, a touch outside cannot; the task keeps running either way.
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setMessage(context.getString(R.string.msg_wait));
		progressDialog.show();
	}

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
		// Either coordinate being "" drops both location and radius from the request.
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
	 * Fetching the result from URL
	 * */
	private String downloadUrl(String strUrl) throws IOException {
		DriverUtils.logError("Link to Google ["
				+ strUrl.replaceAll("key=[^&]*", "key=***") + "]");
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

	/**
	 * Expects at least five strings: query, language, latitude, longitude, place type; returns the
	 * raw body rather than a parsed list.
	 */
	protected String fetchResult(String... params) {
		DriverUtils.logError("Lay du lieu tu internet");
		String url = buildSearchUrl(params[0], params[1], params[2], params[3],
				params[4]);
		DriverUtils.logError(url.replaceAll("key=[^&]*", "key=***"));
		String data = null;
		// Fetching the data from web service
		try {
			// A failed download yields "", which the JSONObject constructor rejects, so the catch
			// returns null.
			data = downloadUrl(url);
			JSONObject _topOject = new JSONObject(data);
			// Only hand the data on when the service reports success
			String status = _topOject.getString("status");
			// Any status other than OK falls through to return null, which showResult reports as
			// not found.
			if (status.equals("OK")) {
				return data;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return null;
	}

	protected void showResult(String result) {
		super.onPostExecute(result);
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// The result reaching here is either null or a body whose status was OK.
		if (result != null) {
			Intent intent = new Intent(context, ActivityCategoryListDeal.class);
			Bundle bundle = new Bundle();
			// The receiving activity reads the whole bundle under "packagecategorydetail"; these
			// keys must match what it expects.
			bundle.putString("categorydetail", result);
			bundle.putString("categoryname", categoryName);
			bundle.putInt("categorygoogleorserver", 2);
			intent.putExtra("packagecategorydetail", bundle);
			context.startActivity(intent);
		} else {
			MessageDialog.newResourceMessageNoClose(
					R.string.app_name, R.string.msg_notice_categroydetail_notfound)
					.show(fragmentManager, "msgnotice");
		}
	}

	@Override
	protected Object doInBackground(Object[] arg0) {
		// Requires execute to be given a real String[] array, otherwise this cast throws
		// ClassCastException.
		return fetchResult((String[]) arg0);
	}

	@Override
	protected void onPostExecute(Object _result) {
		showResult((String) _result);
	}

}
