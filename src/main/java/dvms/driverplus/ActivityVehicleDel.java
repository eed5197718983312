/*
 * Deletes a vehicle the user has picked. The chooser dialog puts the vehicle's name on vecNameView
 * and its id in the view's TAG_ID tag. The delete button opens a confirm dialog whose OK leads to
 * deleteVec, which deletes through the AppData session. On success, deleteVec clears the current
 * vehicle if it was the one removed, refreshes the vehicle count and sets a result for the caller.
 * onCreate preselects the current vehicle. When online, a banner and a small ad are shown, and the
 * scroll view's bottom padding follows whichever of them is visible.
 */
package dvms.driverplus;

import ads.lib.AdsSmall;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

import dvms.driverplus.dialog.ConfirmDialog;
import dvms.driverplus.dialog.VehicleChooserDialog;
import dvms.driverplus.dialog.MessageDialog;
import dvms.driverplus.database.DriverDatabase;
import dvms.driverplus.listener.ConfirmCallback;
import dvms.driverplus.listener.UiUpdateListener;
import dvms.driverplus.model.AppData;
import dvms.driverplus.model.Member;
import dvms.driverplus.util.AdHelper;
import dvms.driverplus.util.DriverUtils;

public class ActivityVehicleDel extends AppCompatActivity implements UiUpdateListener, ConfirmCallback {

    private Button delButton;
    private TextView vecNameView;
    private TextView copyrightView;
    private AdView adView;
    private ImageView closeAdButton;
    private ScrollView scrollView;
    private AppData appData;
    /**
     * Opens the vehicle chooser; the pick comes back through onVehicleChosen.
     */
    private View.OnClickListener chooseVecListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            VehicleChooserDialog dialog = VehicleChooserDialog.newInstance();
            dialog.setListener(ActivityVehicleDel.this);
            dialog.show(getSupportFragmentManager(), "dialogchoosevec");
        }
    };

    /**
     * Deletion is never direct: the confirm dialog calls back onOkClick or onCancelClick on this
     * activity.
     */
    private View.OnClickListener delListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ConfirmDialog confirm = ConfirmDialog.newInstance(R.string.msg_quest_del, R.string.label_del);
            confirm.setCallback(ActivityVehicleDel.this);
            confirm.show(getSupportFragmentManager(), "dialogyesno");
        }
    };

    /**
     * Called from onCreate before appData is assigned; nothing here reads appData, which is first
     * needed only after a click.
     */
    private void initViews() {
        scrollView = (ScrollView) findViewById(R.id.del_scroll);
        copyrightView = (TextView) findViewById(R.id.tv_copyright);
        vecNameView = (TextView) findViewById(R.id.choose_vec);
        vecNameView.setOnClickListener(chooseVecListener);
        delButton = (Button) findViewById(R.id.del_vec_btn_del);
        delButton.setOnClickListener(delListener);

        // All ad setup runs only when online; otherwise adView and closeAdButton stay null.
        if (DriverUtils.isNetworkConnected(this)) {
            adView = AdHelper.showBanner(this);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    // When the banner fails to load it takes no room, so the bottom padding drops
                    // to 0; any exception during this is ignored.
                    try {
                        scrollView.setPadding(scrollView.getPaddingLeft(),
                                scrollView.getPaddingTop(),
                                scrollView.getPaddingRight(),
                                0);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    DriverUtils.logInfo("Load ads OK kekekekekekek");
                    // With a 50px banner the content gains 50px at the bottom so it is not hidden
                    // behind the ad.
                    scrollView.setPadding(scrollView.getPaddingLeft(),
                            scrollView.getPaddingTop(),
                            scrollView.getPaddingRight(),
                            adView.getMeasuredHeight());
                }
            });
            closeAdButton = (ImageView) findViewById(R.id.btn_close_adView);
            closeAdButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    adView.setVisibility(View.GONE);
                    view.setVisibility(View.GONE);
                    scrollView.setPadding(scrollView.getPaddingLeft(),
                            scrollView.getPaddingTop(),
                            scrollView.getPaddingRight(),
                            copyrightView.getMeasuredHeight());
                }
            });
            DriverUtils.showAdsWithButton(this, (AdsSmall) findViewById(R.id.ads_small), (Button) findViewById(R.id.ad_btn_close));
        }
    }

    private void deleteVec() {
        // Stays 0 when no vehicle has been chosen: the tag is then null, unboxing it throws, and
        // the catch leaves 0, which leads to the "not yet selected" message.
        int idVec = 0;
        try {
            idVec = (Integer) vecNameView.getTag(R.id.TAG_ID);
        } catch (Exception e) {
        }
        MessageDialog dialog;
        if (idVec > 0) {
            // Any positive return from deleteVehicle counts as success.
            if (appData.getSession().deleteVehicle(idVec) > 0) {
                // The vehicle name shown on the view is put into the success text.
                dialog = MessageDialog.newTextMessageClosable(
                        R.string.app_name,
                        String.format(getString(R.string.msg_vec_del_success),
                                vecNameView.getText().toString()),
                        true
                );
                dialog.show(getSupportFragmentManager(), "msgnotice");
                // If the deleted vehicle was the current one, the current index is reset to -1
                // both in memory and in the "idvec" setting that ActivitySetting also writes.
                if (idVec == appData.getCurrentIndex()) {
                    appData.setCurrentIndex(-1);
                    DriverUtils.saveSetting(this, "idvec", "-1");
                }
                // The count is read back from the session after the delete, so it reflects the row
                // just removed.
                appData.setVehicleCount(appData.getSession().countVehicles());
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putBoolean("key_del_vec", true);
                intent.putExtra("packageDelVec", bundle);
                // Signals the caller with result code requestDeleteVehicle. The bundle under
                // "packageDelVec" carries key_del_vec = true.
                setResult(DriverUtils.requestDeleteVehicle, intent);
                // Returns early because the success dialog is already showing; the activity stays
                // open.
                return;
            } else {
                dialog = MessageDialog.newTextMessage(
                        R.string.app_name,
                        String.format(getString(R.string.msg_vec_del_faile), vecNameView.getText().toString()));
            }
        } else {
            // No vehicle id was set, so the user is told to pick one first.
            dialog = MessageDialog.newResourceMessageNoClose(R.string.app_name, R.string.msg_notice_not_yet_select_vec);
        }
        dialog.show(getSupportFragmentManager(), "msgnotice");
    }

    /**
     * The shown name comes from source, and the id in value goes into the tag that deleteVec
     * reads.
     */
    @Override
    public void onVehicleChosen(String source, int value) {
        vecNameView.setText(source);
        vecNameView.setTag(R.id.TAG_ID, value);
    }

    @Override
    public void onOkClick() {
        deleteVec();
    }

    @Override
    public void onCancelClick() {

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DriverUtils.applySavedLanguage(this);
        setContentView(R.layout.vehicle_layout_del);
        DriverUtils.setupActionBarResTitle(this, getSupportActionBar(), R.string.label_del);

        initViews();
        appData = (AppData) getApplicationContext();
        // The current vehicle is preselected only when its index is positive; 0 or -1 leaves the
        // field empty.
        int idVec = appData.getCurrentIndex();
        if (idVec > 0) {
            // Uses a fresh DriverDatabase just for this lookup.
            Member curMem = new DriverDatabase(this).getVehicle(idVec);
            vecNameView.setTag(R.id.TAG_ID, idVec);
            vecNameView.setText(curMem.getName());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
