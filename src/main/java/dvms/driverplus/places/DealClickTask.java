package dvms.driverplus.places;

import android.os.AsyncTask;

import dvms.driverplus.model.HttpReply;
import dvms.driverplus.util.DriverUtils;
import dvms.driverplus.util.HttpPoster;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports a click on a deal (params[0], the deal id) to the app server. The reply is not read.
 */
public class DealClickTask extends AsyncTask<String, Void, Void> {

    @Override
    protected Void doInBackground(String... params) {
        postRequest("DVMS_DriverPlus_Deals_click", "iddeal", Integer.parseInt(params[0]));
        return null;
    }

    /**
     * Posts {"flag":"DVMS_DRIVER","idtag":idtag,key:value} to the app server, as CategoryDealsTask
     * does: the JSON text Base64-encoded twice, as the single field "id". Null if the JSON fails.
     */
    static HttpReply postRequest(String idtag, String key, Object value) {
        JSONObject jsonInput = new JSONObject();
        try {
            jsonInput.put("flag", "DVMS_DRIVER");
            jsonInput.put("idtag", idtag);
            jsonInput.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        Map<String, String> encodeParams = new HashMap<String, String>();
        encodeParams.put("id", DriverUtils.base64Encode(DriverUtils.base64Encode(jsonInput.toString())));
        return HttpPoster.post(HttpPoster.serverUrl, encodeParams);
    }
}
