/*
 * Reports an ad click. On a background thread it posts JSON with the click idtag and params[0] as
 * "id", Base64-encoded twice, as the "id" form field, ignores the reply, and only prints errors.
 */
package ads.lib;

import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ClickTracker extends AsyncTask<String, Void, Void> {
	
	@Override
	protected Void doInBackground(String... params) {
		return sendClick(params);
	}
	
	protected Void sendClick(String... params) {
		JSONObject postObj = new JSONObject();
		try {
			postObj.put("flag", "DVMS_DRIVER");
			postObj.put("idtag", "DVMS_DriverPlus_adsense_click");
			postObj.put("id", params[0]);

		    String encodeString = HttpUtils.encodeBase64(HttpUtils.encodeBase64(postObj.toString()));
		    
		    Map<String, String> postParams = new HashMap<String, String>();
		    postParams.put("id", encodeString);
		    
			HttpUtils.postMultipart(postParams);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return null;
	}
}
