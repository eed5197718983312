/*
 * Looks up server deals for one category in the background. When the server returns a non-empty
 * JSON array, it opens ActivityCategoryListDeal with the raw body. A null reply, a non-200 code,
 * an empty array or a body that is not a JSON array each start NearbyDealsTask instead. AsyncTask
 * fixes the order: onPreExecute shows a wait dialog, doInBackground runs requestCategory, and
 * onPostExecute hands the reply to showCategoryDeals, which dismisses the dialog before choosing a
 * path. requestCategory records the coordinates it sent so the fallback can reuse them, and the
 * context must be a MainActivity because the fallback casts it.
 */
package dvms.driverplus.places;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import dvms.driverplus.ActivityCategoryListDeal;
import dvms.driverplus.MainActivity;
import dvms.driverplus.R;
import dvms.driverplus.model.HttpReply;
import dvms.driverplus.util.DriverUtils;
import dvms.driverplus.util.HttpPoster;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryDealsTask extends AsyncTask {
    private String categoryName;
    private Context context;
    private android.support.v4.app.FragmentManager fragmentManager;
    private ProgressDialog progressDialog;
    /**
     * Filled by requestCategory only when more than two params are given; otherwise both stay
     * empty strings and the fallback receives "" for latitude and longitude.
     */
    private String latitude = "";
    private String longitude = "";
    /**
     * Never assigned in this class, so the fallback always passes an empty keyword.
     */
    private String keyword = "";
    private String searchType = "";

    public CategoryDealsTask(Context context, String categoryName, android.support.v4.app.FragmentManager fragmentManager) {
        this.context = context;
        this.categoryName = categoryName;
        this.fragmentManager = fragmentManager;
    }

    private void startNearbyDealsTask() {
        // The cast requires the constructor's context to be a MainActivity; a stored "-1" is
        // replaced by "en" below.
        String language = DriverUtils.getSetting((MainActivity) this.context, "language");
        if (language.equals("-1")) {
            language = "en";
        }
        // Arguments go in the order category name, language, latitude, longitude, keyword, with
        // the coordinates as the strings recorded by requestCategory.
        new NearbyDealsTask(this.context, this.categoryName, this.fragmentManager).execute(new String[]{this.categoryName, language, this.latitude, this.longitude, this.keyword});
    }

    /**
     * Expects params[0] as integer category id text and params[1] as integer radius text; more
     * than two params means params[2] and params[3] must both hold decimal coordinates. Returns
     * null only when building the JSON fails, otherwise whatever HttpPoster.post returns.
     */
    protected HttpReply requestCategory(String... params) {
        JSONObject jsonInput = new JSONObject();
        try {
            jsonInput.put("flag", "DVMS_DRIVER");
            jsonInput.put("idtag", "DVMS_DriverPlus_Deals");
            jsonInput.put("idcategory", Integer.parseInt(params[0]));
            jsonInput.put("radius", Integer.parseInt(params[1]));
            if (params.length > 2) {
                jsonInput.put("latitude", Double.parseDouble(params[2]));
                jsonInput.put("longitude", Double.parseDouble(params[3]));
                this.latitude = params[2];
                this.longitude = params[3];
            } else {
                // Without coordinates the keys are still sent, as empty strings, so every request
                // carries latitude and longitude.
                jsonInput.put("latitude", "");
                jsonInput.put("longitude", "");
            }
            Map<String, String> encodeParams = new HashMap();
            DriverUtils.logInfo(jsonInput.toString());
            // The JSON text is Base64-encoded twice and posted as the single form field "id".
            encodeParams.put("id", DriverUtils.base64Encode(DriverUtils.base64Encode(jsonInput.toString())));
            return HttpPoster.post(HttpPoster.serverUrl, encodeParams);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Runs on the UI thread after the request; every path except a non-empty JSON array ends in
     * startNearbyDealsTask.
     */
    protected void showCategoryDeals(dvms.driverplus.model.HttpReply category) {
        super.onPostExecute(category);
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        if (category == null || category.getCode() != 200) {
            startNearbyDealsTask();
            return;
        }
        try {
            // The body is parsed only to test its length, and the unparsed string is what goes
            // into the bundle. For example "[]" has length 0 and falls through to the fallback
            // below, while "{}" throws and is caught.
            if (new JSONArray(category.getBody()).length() > 0) {
                Intent intent = new Intent(this.context, ActivityCategoryListDeal.class);
                Bundle bundle = new Bundle();
                bundle.putString("categorydetail", category.getBody());
                bundle.putString("categoryname", this.categoryName);
                // The whole bundle travels under the single extra "packagecategorydetail", so the
                // receiving activity must read these keys from that bundle.
                bundle.putInt("categorygoogleorserver", 1);
                intent.putExtra("packagecategorydetail", bundle);
                this.context.startActivity(intent);
                return;
            }
            startNearbyDealsTask();
        } catch (Exception e2) {
            startNearbyDealsTask();
        }
    }

    /**
     * Callers must pass a String[] to execute, because separate string arguments reach this raw
     * AsyncTask as an Object[] and the cast below would throw ClassCastException.
     */
    @Override
    protected Object doInBackground(Object[] args0) {
        return requestCategory((String[]) args0);
    }

    @Override
    protected void onPostExecute(Object obj) {
        showCategoryDeals((dvms.driverplus.model.HttpReply) obj);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        this.progressDialog = new ProgressDialog(this.context);
        // Cancelable, so back can close the dialog while the request keeps running; the later
        // dismiss checks isShowing for that case.
        this.progressDialog.setCancelable(true);
        this.progressDialog.setMessage(this.context.getString(R.string.msg_wait));
        this.progressDialog.show();
    }
}
