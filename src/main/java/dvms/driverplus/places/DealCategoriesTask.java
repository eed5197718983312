/*
 * Runs in three steps. onPreExecute shows a wait dialog, and doInBackground posts the request.
 * onPostExecute dismisses the dialog, parses the categories, stores them on the host activity and
 * opens a title-less list dialog of them. A click builds the search params from the category code,
 * DriverUtils.searchRadius and any saved location, then hands them to the next task. The context
 * also serves as the host activity and must be an ActivityMap or a MainActivity.
 */
package dvms.driverplus.places;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import dvms.driverplus.ActivityMap;
import dvms.driverplus.MainActivity;
import dvms.driverplus.R;
import dvms.driverplus.adapter.CategoryIdAdapter;
import dvms.driverplus.dialog.MessageDialog;
import dvms.driverplus.model.HttpReply;
import dvms.driverplus.model.DealCategory;
import dvms.driverplus.util.DriverUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the deal categories in one language (params[0], "vi-VN" or "en-GB")
 * from the app server and lets the user pick one. The pick starts CategoryDealsTask from
 * MainActivity, or DealsFetchTask on ActivityMap, for the saved location.
 */
public class DealCategoriesTask extends AsyncTask<String, Void, HttpReply> {
    /**
     * onPostExecute casts this to ActivityMap, or else to MainActivity, so any other Context fails
     * there with a ClassCastException.
     */
    private Context context;
    private android.support.v4.app.FragmentManager fragmentManager;
    private ProgressDialog progressDialog;

    public DealCategoriesTask(Context context, android.support.v4.app.FragmentManager fragmentManager) {
        this.context = context;
        this.fragmentManager = fragmentManager;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        // Back can close the dialog, but the request keeps running and its result is still shown.
        progressDialog.setCancelable(true);
        progressDialog.setMessage(context.getString(R.string.msg_wait));
        progressDialog.show();
    }

    @Override
    protected HttpReply doInBackground(String... params) {
        // This is the same postRequest that DealClickTask uses; a null reply from a JSON failure
        // ends in the not-found notice.
        return DealClickTask.postRequest("DVMS_DriverPlus_Categories", "language", params[0]);
    }

    /**
     * The reply is a JSON array of {"idcategory":int,"name":text,"icon":url}. No category, a
     * failed request or another reply shows the not-found notice.
     */
    @Override
    protected void onPostExecute(HttpReply category) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        List<DealCategory> categories = new ArrayList<DealCategory>();
        try {
            // Any status other than 200 leaves the list empty.
            if (category != null && category.getCode() == 200) {
                JSONArray items = new JSONArray(category.getBody());
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    // The numeric id is kept as text, so 12 becomes "12", the form the task params
                    // need.
                    categories.add(new DealCategory(item.getString("name"), "" + item.getInt("idcategory"), item.getString("icon")));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Clearing drops the items parsed before a bad one, so a partly broken reply counts as
            // no categories.
            categories.clear();
        }
        if (categories.isEmpty()) {
            MessageDialog.newResourceMessageNoClose(R.string.app_name, R.string.msg_notice_categroydetail_notfound).show(fragmentManager, "msgnotice");
            return;
        }
        if (context instanceof ActivityMap) {
            ((ActivityMap) context).setDealCategories(categories);
        } else {
            ((MainActivity) context).setDealCategories(categories);
        }
        showCategories(categories);
    }

    private void showCategories(final List<DealCategory> categories) {
        // Final so the click listener can dismiss it or pass it on.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ListView listView = new ListView(context);
        listView.setAdapter(new CategoryIdAdapter(context, categories));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DealCategory category = categories.get(position);
                // category id, radius and, when saved, the location
                String[] params = new String[]{category.getCode(), "" + DriverUtils.searchRadius};
                Location location = DriverUtils.getSavedLocation(context);
                // With a saved location the params become four strings: code, radius, latitude and
                // longitude. Without one, only the first two are sent.
                if (location != null) {
                    params = new String[]{category.getCode(), "" + DriverUtils.searchRadius, "" + location.getLatitude(), "" + location.getLongitude()};
                }
                if (context instanceof ActivityMap) {
                    // DealsFetchTask closes the chooser once deals are on the map
                    new DealsFetchTask((ActivityMap) context, category.getLabel(), fragmentManager, dialog).execute(params);
                } else {
                    // On MainActivity the chooser closes before the deals are fetched.
                    dialog.dismiss();
                    new CategoryDealsTask(context, category.getLabel(), fragmentManager).execute(params);
                }
            }
        });
        dialog.setContentView(listView);
        dialog.show();
    }
}
