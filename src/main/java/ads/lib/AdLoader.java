/*
 * Fetches an ad description from the server in the background, keeps the JSON reply, and opens
 * AdsActivity with it unless the advertised package is already installed. showAd is the entry
 * point. With no stored reply it starts FetchAdTask and sets requesting, so repeat calls are
 * ignored until onPostExecute clears the flag. With a stored reply it decides at once. Either path
 * can finish the host activity afterwards.
 */
package ads.lib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdLoader {
	private Activity activity;
	private String language, adType;
	/**
	 * Last non-null server reply. Once it is set, showAd never fetches again for this loader.
	 */
	private String cachedResponse;
	/**
	 * Set in showAd before the task starts and cleared in onPostExecute. AsyncTask.execute has to
	 * be called on the UI thread, so both writes happen there.
	 */
	private boolean requesting = false;
	private String deviceType = "Android";
	
	public AdLoader(Activity context, String lang, String type) {
		activity = context;
		language = lang;
		adType = type;
	}
	
	private class FetchAdTask extends AsyncTask<String, Void, String> {

		/**
		 * When true, the host activity is finished after the reply is handled, whether or not an
		 * ad was opened or the fetch failed.
		 */
		private boolean finishAfter = false;
		
		public FetchAdTask(boolean finish) {
			finishAfter = finish;
		}
		
		@Override
		protected String doInBackground(String... params) {
			JSONObject postObj = new JSONObject();
			String resultServer = null;
			try {
				postObj.put("flag", "DVMS_DRIVER");
				postObj.put("idtag", "DVMS_DriverPlus_adsense_view");
				postObj.put("language", language);
				postObj.put("type", adType);
				postObj.put("typedevice", deviceType);

				JSONArray appJSonArray = new JSONArray();
				// Every installed package becomes one entry, so two packages give
				// "installed":[{"packagename":"a"},{"packagename":"b"}].
				List<String> packages = InstalledApps.getInstalledPackages(AdLoader.this.activity);
				Log.w("warning", "danh sach apps dda cai roi = " + packages.size());
				for (int i = 0; i < packages.size(); i++) {
					JSONObject tmpObj = new JSONObject();
					tmpObj.put("packagename", packages.get(i));
					appJSonArray.put(tmpObj);
				}
				postObj.put("installed", appJSonArray);
				String data = postObj.toString();
				Log.i("hahaha", "hehehehehehehehe");
				Log.i("iiiiiiiii", data);
				Log.i("hahaha", "heheheheheheheheh");
			    // The JSON text is Base64-encoded, that output is encoded again, and the result is
			    // sent as the single form field "id".
			    String encodeString = HttpUtils.encodeBase64(HttpUtils.encodeBase64(data));
			    Map<String, String> postParams = new HashMap<String, String>();
			    postParams.put("id", encodeString);
			    try {
					resultServer = HttpUtils.postMultipart(postParams);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			return resultServer;
		}
		
		@Override
		protected void onPostExecute(String resultServer) {
			super.onPostExecute(resultServer);
			// Cleared first so a later showAd can act even after a failed fetch. A null reply is
			// not stored, so the next showAd fetches again.
			requesting = false;
			
			if (resultServer != null) {
				cachedResponse = resultServer;
				if (shouldOpenAdActivity(resultServer)) {
					Intent openAdsIntent = new Intent(activity, AdsActivity.class);
					openAdsIntent.putExtra("data", resultServer);
					openAdsIntent.putExtra("type", adType);
					activity.startActivity(openAdsIntent);
				}
			}
			
			if (finishAfter) {
				activity.finish();
			}
		}
	}
	
	private boolean shouldOpenAdActivity (String responseString) {
		PackageManager pm = activity.getPackageManager(); 
		try
		{
			JSONObject adsResp = new JSONObject(responseString);
			String link = "";
			if (!adsResp.isNull("link")) {
				link = adsResp.getString("link");
			}
			
			if (link.startsWith("http://")) {
				return true;
			} else {
				try {
					pm.getPackageInfo(adsResp.getString("link"), PackageManager.GET_ACTIVITIES);
					return false;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace(); 
					return true;
				}
			}
		} catch (Exception ex) {
			Log.i("Error", ex.getMessage());
			return true;
		}
	}
	
	public void showAd(boolean finish) {  
		if (requesting)
			return;
		if (cachedResponse != null) {
			if (shouldOpenAdActivity(cachedResponse)) {
				Intent openAdsIntent = new Intent(activity, AdsActivity.class);
				openAdsIntent.putExtra("data", cachedResponse);
				activity.startActivity(openAdsIntent); 
				if (finish) {
					activity.finish();
				}
			}
			if (finish) {
				activity.finish();
			}
		} else {
			requesting = true;
			new FetchAdTask(finish).execute();
		}
	}
}
