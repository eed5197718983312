package dvms.driverplus;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import dvms.driverplus.dialog.DistanceSettingDialog;
import dvms.driverplus.dialog.VehicleChooserDialog;
import dvms.driverplus.dialog.VolumeSettingDialog;
import dvms.driverplus.listener.UiUpdateListener;
import dvms.driverplus.model.AppData;
import dvms.driverplus.util.DriverUtils;

public class ActivitySetting extends AppCompatActivity implements UiUpdateListener {
    /**
     * Compares the clicked view by identity, so a view that matches none of the three fields is
     * ignored.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == unitDistanceView) {
                DriverUtils.logInfo("Click Distance");
                // The dialog is seeded with the current distance unit so it can show that unit as
                // the starting value; "unitdistance" is only the fragment tag.
                DistanceSettingDialog.newInstance(appData.getDistanceUnit()).show(getSupportFragmentManager(), "unitdistance");
            } else if (view == unitVolumeView) {
                DriverUtils.logInfo("Click Volume");
                VolumeSettingDialog.newInstance(appData.getVolumeUnit()).show(getSupportFragmentManager(), "unitvolume");
            } else if (view == vecChoiceView) {
                // Unlike the unit dialogs, this one is given the activity as listener, so the
                // chosen vehicle comes back through onVehicleChosen.
                VehicleChooserDialog dialog = VehicleChooserDialog.newInstance();
                dialog.setListener(ActivitySetting.this);
                dialog.show(getSupportFragmentManager(), "choicevec");
            }
        }
    };
    private TextView unitDistanceView;
    private TextView unitVolumeView;
    private TextView vecChoiceView;
    private ScrollView scrollView;
    private TextView copyrightView;
    private AppData appData;

    private void initViews() {
        unitDistanceView = (TextView) (findViewById(R.id.setting_unit_distance));
        unitVolumeView = (TextView) (findViewById(R.id.setting_unit_volume));
        vecChoiceView = (TextView) (findViewById(R.id.setting_choice_vec));
        unitDistanceView.setOnClickListener(clickListener);
        unitVolumeView.setOnClickListener(clickListener);
        vecChoiceView.setOnClickListener(clickListener);
        scrollView = (ScrollView) findViewById(R.id.setting_scroll);
        copyrightView = (TextView) findViewById(R.id.tv_copyright);
    }

    /**
     * The value is written to memory and to saved settings as a string, so 7 becomes "7" under
     * "idvec"; the source text is not used here.
     */
    @Override
    public void onVehicleChosen(String source, int value) {
        DriverUtils.logError("SetIDVec[" + value + "]");
        appData.setCurrentIndex(value);
        DriverUtils.saveSetting(this, "idvec", "" + value);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView, so whatever it changes is in place when the layout is
        // inflated.
        DriverUtils.applySavedLanguage(this);
        setContentView(R.layout.layout_setting);
        // The cast needs the application class to be AppData; any other application class throws
        // ClassCastException here.
        appData = (AppData) getApplicationContext();
        DriverUtils.setupActionBarResTitle(this, getSupportActionBar(), R.string.label_setting);
        initViews();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow finishes the screen, and the call still goes on to super.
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
    protected void onResume() {
        super.onResume();
        // Posted, so that the copyright line has been measured by the first layout pass.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.setPadding(scrollView.getPaddingLeft(),
                        scrollView.getPaddingTop(),
                        scrollView.getPaddingRight(),
                        copyrightView.getMeasuredHeight());
            }
        });
    }
}
