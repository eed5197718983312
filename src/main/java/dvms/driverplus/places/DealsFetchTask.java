/*
 * Requests deals for a category from the app server and places them on the map activity. It falls
 * back to DealMapTask whenever the reply is missing, not 200, an empty array or not a JSON array.
 * AsyncTask fixes the order: onPreExecute shows a wait dialog, doInBackground runs requestDeals,
 * and onPostExecute passes the reply to handleResponse, which dismisses that dialog and picks a
 * path. On success the caller's loadingDialog is dismissed and parseDeals builds Deal objects for
 * setPlaces. On fallback the same loadingDialog, along with the activity's map, marker id map and
 * avatar loader, goes to DealMapTask together with the coordinates requestDeals recorded.
 */
package dvms.driverplus.places;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import dvms.driverplus.ActivityMap;
import dvms.driverplus.R;
import dvms.driverplus.dialog.MessageDialog;
import dvms.driverplus.model.HttpReply;
import dvms.driverplus.model.Deal;
import dvms.driverplus.util.DriverUtils;
import dvms.driverplus.util.HttpPoster;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches server deals for the map screen and hands them to the activity through setPlaces. Any
 * failure or empty answer falls back to DealMapTask with the same arguments.
 */
public class DealsFetchTask extends AsyncTask {
    private ActivityMap mapActivity;
    /**
     * Supplied by the caller and may be null; this class dismisses it only when deals arrive,
     * otherwise it is handed to DealMapTask.
     */
    private Dialog loadingDialog;
    /**
     * Used only as the first argument of the fallback DealMapTask; the id sent to the server is
     * whatever the caller put in strings[0].
     */
    private String categoryId;
    private android.support.v4.app.FragmentManager fragmentManager;
    private ProgressDialog progressDialog;
    /**
     * Stay "" unless requestDeals received more than two arguments.
     */
    private String latitude = "";
    private String longitude = "";
    /**
     * Never assigned in this class, so the fallback always gets an empty keyword.
     */
    private String keyword = "";

    public DealsFetchTask(ActivityMap mapActivity, String categoryId, android.support.v4.app.FragmentManager fragmentManager, Dialog loadingDialog) {
        this.mapActivity = mapActivity;
        this.categoryId = categoryId;
        this.fragmentManager = fragmentManager;
        this.loadingDialog = loadingDialog;
    }

    /**
     * Each deal becomes a Deal, its JSON keys in the fields of the same names (iddeal in id).
     */
    private void parseDeals(String response) {
        // Every field below is read with a throwing getter, so one deal missing any key aborts the
        // whole loop and the catch shows the not-found message; deals parsed before it are
        // dropped, not shown.
        try {
            JSONArray deals = new JSONArray(response);
            List<Deal> dealList = new ArrayList();
            for (int i = 0; i < deals.length(); i++) {
                // JSON null entries are skipped rather than failing the parse.
                if (!deals.isNull(i)) {
                    JSONObject jsonCategory = deals.getJSONObject(i);

                    Deal ve = new Deal();
                    ve.setId(jsonCategory.getInt("iddeal"));
                    ve.setTitle(jsonCategory.getString("title"));
                    ve.setHotDescription(jsonCategory.getString("hotdescription"));
                    ve.setDescription(jsonCategory.getString("description"));
                    ve.setHot(jsonCategory.getString("hot"));

                    // Coordinates must be numeric; anything else throws and ends the parse as
                    // described above.
                    ve.setLatitude(jsonCategory.getDouble("latitude"));
                    ve.setLongitude(jsonCategory.getDouble("longitude"));

                    ve.setImage(jsonCategory.getString("image"));
                    ve.setContact(jsonCategory.getString("contact"));
                    ve.setAddress(jsonCategory.getString("address"));
                    ve.setPhone(jsonCategory.getString("phone"));

                    ve.setLink(jsonCategory.getString("link"));

                    ve.setAvatar(jsonCategory.getString("avatar"));

                    dealList.add(ve);

                    DriverUtils.logError(ve.getTitle() + "===" + ve.getId() + "=== location [" + ve.getLatitude() + "," + ve.getLongitude() + "]");

                }
            }

            // An array holding only nulls passes handleResponse's length check but yields no
            // deals. For "[null]" the length is 1, the loop skips the entry, the list size is 0,
            // and the message dialog is shown instead of calling setPlaces.
            if (dealList.size() > 0) {
                DriverUtils.logError("list size [" + dealList.size() + "]");
                this.mapActivity.setPlaces(dealList);
            } else {
                DriverUtils.logError("list size [" + dealList.size() + "]");
                MessageDialog.newResourceMessageNoClose(R.string.app_name, R.string.msg_notice_categroydetail_notfound).show(this.fragmentManager, "msgnotice");
            }

        } catch (Exception e) {
            e.printStackTrace();
            MessageDialog.newResourceMessageNoClose(R.string.app_name, R.string.msg_notice_categroydetail_notfound).show(this.fragmentManager, "msgnotice");
        }
    }

    /**
     * Builds the same request shape as CategoryDealsTask: strings[0] and strings[1] must be
     * integer text (category id and radius), and strings[2] and strings[3] are required together
     * when more than two arguments are given. Returns null only on JSONException.
     */
    protected HttpReply requestDeals(String... strings) {
        JSONObject jsonInput = new JSONObject();
        try {
            jsonInput.put("flag", "DVMS_DRIVER");
            jsonInput.put("idtag", "DVMS_DriverPlus_Deals");
            jsonInput.put("idcategory", Integer.parseInt(strings[0]));
            jsonInput.put("radius", Integer.parseInt(strings[1]));
            if (strings.length > 2) {
                jsonInput.put("latitude", Double.parseDouble(strings[2]));
                jsonInput.put("longitude", Double.parseDouble(strings[3]));
                this.latitude = strings[2];
                this.longitude = strings[3];
            } else {
                jsonInput.put("latitude", "");
                jsonInput.put("longitude", "");
            }
            Map<String, String> encodeParams = new HashMap();
            DriverUtils.logInfo(jsonInput.toString());
            // The JSON is Base64-encoded twice and posted as the form field "id".
            encodeParams.put("id", DriverUtils.base64Encode(DriverUtils.base64Encode(jsonInput.toString())));
            return HttpPoster.post(HttpPoster.serverUrl, encodeParams);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Runs on the UI thread; the three DealMapTask launches below are identical and differ only in
     * which failure led to them.
     */
    protected void handleResponse(HttpReply category) {
        super.onPostExecute(category);
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        if (category == null || category.getCode() != 200) {
            // A stored "-1" language becomes "en" before it is passed to DealMapTask.
            String language = DriverUtils.getSetting(this.mapActivity, "language");
            if (language.equals("-1")) {
                language = "en";
            }
            // Argument order is category id, language, latitude, longitude, keyword; the map,
            // marker id map and avatar loader are read from the activity at this moment.
            new DealMapTask(this.mapActivity, this.mapActivity.getMap(), R.drawable.ic_location_normal, this.fragmentManager, this.mapActivity.getPlaceIdMarkers(), this.loadingDialog, this.mapActivity.getAvatarLoader()).execute(new String[]{this.categoryId, language, this.latitude, this.longitude, this.keyword});
            return;
        }
        try {
            // The body is parsed here only to check its length and is parsed again inside
            // parseDeals.
            if (new JSONArray(category.getBody()).length() > 0) {
                // Dismissed before parsing, so even a body that parseDeals then rejects leaves the
                // loading dialog closed.
                if (this.loadingDialog != null) {
                    this.loadingDialog.dismiss();
                }
                parseDeals(category.getBody());
                return;
            }
            String language = DriverUtils.getSetting(this.mapActivity, "language");
            if (language.equals("-1")) {
                language = "en";
            }
            new DealMapTask(this.mapActivity, this.mapActivity.getMap(), R.drawable.ic_location_normal, this.fragmentManager, this.mapActivity.getPlaceIdMarkers(), this.loadingDialog, this.mapActivity.getAvatarLoader()).execute(new String[]{this.categoryId, language, this.latitude, this.longitude, this.keyword});
        } catch (Exception e2) {
            String language = DriverUtils.getSetting(this.mapActivity, "language");
            if (language.equals("-1")) {
                language = "en";
            }
            new DealMapTask(this.mapActivity, this.mapActivity.getMap(), R.drawable.ic_location_normal, this.fragmentManager, this.mapActivity.getPlaceIdMarkers(), this.loadingDialog, this.mapActivity.getAvatarLoader()).execute(new String[]{this.categoryId, language, this.latitude, this.longitude, this.keyword});
        }
    }

    /**
     * Callers must hand execute a String[]; separate string arguments arrive as an Object[] and
     * this cast throws ClassCastException.
     */
    @Override
    protected Object doInBackground(Object[] args0) {
        return requestDeals((String[]) args0);
    }

    @Override
    protected void onPostExecute(Object obj) {
        handleResponse((dvms.driverplus.model.HttpReply) obj);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        this.progressDialog = new ProgressDialog(this.mapActivity);
        this.progressDialog.setCancelable(true);
        this.progressDialog.setMessage(this.mapActivity.getString(R.string.msg_wait));
        this.progressDialog.show();
    }
}
