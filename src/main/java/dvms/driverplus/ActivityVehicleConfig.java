package dvms.driverplus;

import ads.lib.AdsSmall;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import dvms.driverplus.adapter.VehicleConfigAdapter;
import dvms.driverplus.database.DriverDatabase;
import dvms.driverplus.model.AppData;
import dvms.driverplus.model.Member;
import dvms.driverplus.util.DriverUtils;

import java.util.List;

public class ActivityVehicleConfig extends AppCompatActivity {
    /**
     * Path of the pending avatar picture; it is reset to "" once the picture has been stored.
     */
    String currentPath;
    private List<Member> vehicleList;
    private VehicleConfigAdapter adapter;
    /**
     * -1 means no vehicle is waiting for an avatar; a result is applied only while this is above
     * 0.
     */
    private long vecId = -1;
    /**
     * Index into vehicleList of the entry whose avatar is refreshed in memory.
     */
    private int posVec;
    private AppData appData;
    private DriverDatabase vecDatabase;
    private ListView listView;
    private TextView copyrightView;


    private void initViews() {
        listView = (ListView) (findViewById(R.id.config_lv));
        copyrightView = (TextView) findViewById(R.id.tv_copyright);

        // The small ad and its close button are wired up only while a network connection is
        // reported.
        if (DriverUtils.isNetworkConnected(ActivityVehicleConfig.this)) {
            DriverUtils.showAdsWithButton(this,
                    (AdsSmall) findViewById(R.id.ads_small),
                    (Button) findViewById(R.id.ad_btn_close)
            );
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DriverUtils.logError("Run ActivityResult");

        // Only results for requestTakePhoto that end with RESULT_OK are handled. Any other request
        // code or result is ignored.
        if (requestCode == DriverUtils.requestTakePhoto && resultCode == RESULT_OK) {
            DriverUtils.logInfo("Activity result OK");

            // Both a positive vehicle id and a non-empty path are needed; otherwise the else
            // branch only logs the current values.
            if (vecId > 0 && !currentPath.equalsIgnoreCase("")) {
                DriverUtils.logInfo("Have a picture ");
                DriverUtils.logError(currentPath);
                DriverUtils.logError("on activity result update");


                DriverUtils.logError("idvec = " + vecId);
                DriverUtils.logError("mCurrentPath = " + currentPath);
                // The database is written first, so even if the list is null the reload below
                // already holds the new path. With posVec 2, the third list entry gets the new
                // avatar.
                vecDatabase.updateVehicleAvatar(vecId, currentPath);
                if (vehicleList != null) {
                    vehicleList.get(posVec).setAvatar(currentPath);
                } else {
                    DriverUtils.logError("List null ");
                    vehicleList = vecDatabase.getAllVehicles();
                }

                // Clearing the pending state means a later result cannot apply the same picture
                // again.
                vecId = -1;
                currentPath = "";

            } else {
                DriverUtils.logError("Khong du dieu kien");
                DriverUtils.logError("idVec " + vecId);
                DriverUtils.logError("mCurrentPhotoPath " + currentPath);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DriverUtils.applySavedLanguage(this);
        setContentView(R.layout.vehicle_layout_config);
        DriverUtils.setupActionBarResTitle(this, getSupportActionBar(), R.string.vehicle_config);
        appData = (AppData) getApplicationContext();
        vecDatabase = new DriverDatabase(this);
        // A non-null bundle means the activity is being rebuilt, so the pending photo state is
        // read back. getLong and getInt give 0 when a key is absent.
        if (savedInstanceState != null) {
            DriverUtils.logError("Saved state not null");
            vecId = savedInstanceState.getLong("vecid");
            currentPath = savedInstanceState.getString("pathavatar");
            posVec = savedInstanceState.getInt("posvec");

        } else {
            DriverUtils.logError("Saved state null");
        }
        initViews();


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        DriverUtils.logError("Run onRestore instance state");

    }

    @Override
    protected void onResume() {
        super.onResume();
        DriverUtils.logDebug("Run vec config Resume");
        // Makes sure a database helper exists before reading from it on resume.
        if (vecDatabase == null) {
            vecDatabase = new DriverDatabase(this);
        }

        // Reloaded on every resume, so changes made on other screens appear here. AppData receives
        // the same list reference.
        vehicleList = vecDatabase.getAllVehicles();
        appData.setMembers(vehicleList);
        // On a null list the adapter and ListView are left untouched and keep their old contents.
        if (vehicleList != null) {
            // The adapter is built once and reused; later resumes pass it the fresh list through
            // setVehicles.
            if (adapter == null) {
                adapter = new VehicleConfigAdapter(this, vehicleList);
            }

            if (listView.getAdapter() == null) {
                listView.setAdapter(adapter);
            }

            adapter.setVehicles(vehicleList);
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        DriverUtils.logError("Run onSaveInstatnceState");
        // These keys must match the ones read in onCreate, or the pending photo state is lost when
        // the activity is rebuilt.
        outState.putLong("vecid", vecId);
        outState.putString("pathavatar", currentPath);
        outState.putInt("posvec", posVec);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        listView.setPadding(listView.getPaddingLeft(),
                listView.getPaddingTop(),
                listView.getPaddingRight(),
                copyrightView.getMeasuredHeight());

    }
}
