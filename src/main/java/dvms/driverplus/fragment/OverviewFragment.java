/*
 * Shows the selected vehicle's overview screen: its name, maker and registration, its milestone in
 * kilometres or miles, an editable note, an avatar, and three tiles that open the fill, oil and
 * parts screens or their histories. onCreate takes the hosting MainActivity and the AppData
 * application object. onCreateView binds the views in initViews and registers a one-shot layout
 * listener that sizes the tiles. onResume then loads the vehicle and checks oil and parts state,
 * and onPause writes the note back. Static DriverUtils flags carry state across screens: one gates
 * the note save, and two gate the one-time oil and parts alerts.
 */
package dvms.driverplus.fragment;

import ads.lib.AdsSmall;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

import dvms.driverplus.ActivityAddUpdateVehicle;
import dvms.driverplus.ActivityFillPetrol;
import dvms.driverplus.ActivityHisFill;
import dvms.driverplus.ActivityHisOil;
import dvms.driverplus.ActivityHisParts;
import dvms.driverplus.ActivityOil;
import dvms.driverplus.ActivityParts;
import dvms.driverplus.MainActivity;
import dvms.driverplus.R;
import dvms.driverplus.database.DriverDatabase;
import dvms.driverplus.dialog.PartsActionDialog;
import dvms.driverplus.model.AppData;
import dvms.driverplus.model.Member;
import dvms.driverplus.util.AdHelper;
import dvms.driverplus.util.DriverUtils;

import java.util.Calendar;
import java.util.List;

/**
 * Every view field is null until onCreateView runs initViews, and mainActivity and appData are
 * null until onCreate, so the listeners and refreshTexts depend on those calls having happened
 * first.
 */
public class OverviewFragment extends Fragment {

    /**
     * Set in onCreate by casting getActivity(), so the host must be a MainActivity or the cast
     * throws ClassCastException.
     */
    private MainActivity mainActivity;

    /**
     * The three bg images are resized by layoutListener, the two notice icons are toggled in
     * onResume, and adCloseViewButton is bound only when the network is connected.
     */
    private ImageView fillBgImage, fillImage, fillHistoryImage, oilBgImage, oilImage, oilHistoryImage, partsBgImage,
            partsImage, partsHistoryImage, avatar, oilNoticeIcon, partsNoticeIcon, editImage, adCloseViewButton;

    private RelativeLayout fillLayout, oilLayout, partsLayout;

    /**
     * Created in the constructor but registered only in onCreateView, so its reads of the view
     * fields happen after initViews has bound them.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * The application object, which supplies the current vehicle index, the member list, the
     * distance unit and the session database.
     */
    private AppData appData;

    private TextView fillLabel, fillHistoryLabel, oilLabel, oilHistoryLabel, partsLabel, partsHistoryLabel, infoText, noticeText,
            currentKmText;

    private EditText noticeEdit;
    private ScrollView scrollView;

    /**
     * Kept so layoutListener can unregister itself from the same ViewTreeObserver it was added to.
     */
    private View rootView;

    /**
     * First bound from the layout and, when the network is connected, replaced by the banner from
     * AdHelper; the lifecycle methods guard it against null.
     */
    private AdView adView;

    public static OverviewFragment newInstance() {
        return new OverviewFragment();
    }

    public OverviewFragment() {
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            @SuppressLint("NewApi")
            public void onGlobalLayout() {
                DriverUtils.logInfo("Get heigh img fill bg = " + fillBgImage.getMeasuredHeight());
                // Get height of bg image view
                int heighBg = fillBgImage.getMeasuredHeight();
                int heighFillImg = fillImage.getMeasuredHeight();
                int heighHisImg = fillHistoryImage.getMeasuredHeight();
                // Measured heights are 0 before the first measure pass, so the tiles are resized
                // only once the background has a size.
                if (heighBg > 0) {
                    DriverUtils.logInfo("Vo height >0");
                    // The background moves down by half the fill icon's height and leaves room for
                    // half the history icon below it; for heights 300, 81 and 61, integer division
                    // gives margins of 40 and 30 and a container height of 300 + 40 + 30 = 370.
                    RelativeLayout.LayoutParams lpRelaFill = (RelativeLayout.LayoutParams) fillBgImage
                            .getLayoutParams();
                    lpRelaFill.topMargin = heighFillImg / 2;
                    lpRelaFill.bottomMargin = heighHisImg / 2;
                    LinearLayout.LayoutParams lpRelaTempFill = (LinearLayout.LayoutParams) fillLayout
                            .getLayoutParams();
                    lpRelaTempFill.height = heighBg + heighFillImg / 2 + heighHisImg / 2;
                    DriverUtils.logInfo("lpRelaFill.height = " + lpRelaTempFill.height);
                    // Setting the params back makes the changed margins and height take effect in
                    // a new layout pass.
                    fillBgImage.setLayoutParams(lpRelaFill);
                    fillLayout.setLayoutParams(lpRelaTempFill);

                    // The oil tile reuses the fill tile's three measurements instead of measuring
                    // its own images, so all three tiles get the same margins and height.
                    RelativeLayout.LayoutParams lpRelaOil = (RelativeLayout.LayoutParams) oilBgImage
                            .getLayoutParams();
                    lpRelaOil.topMargin = heighFillImg / 2;
                    lpRelaOil.bottomMargin = heighHisImg / 2;
                    LinearLayout.LayoutParams lpRelaTempOil = (LinearLayout.LayoutParams) oilLayout
                            .getLayoutParams();
                    lpRelaTempOil.height = heighBg + heighFillImg / 2 + heighHisImg / 2;
                    DriverUtils.logInfo("lpRelaOil.height = " + lpRelaTempOil.height);
                    oilBgImage.setLayoutParams(lpRelaOil);
                    oilLayout.setLayoutParams(lpRelaTempOil);

                    RelativeLayout.LayoutParams lpRelaPart = (RelativeLayout.LayoutParams) partsBgImage
                            .getLayoutParams();
                    lpRelaPart.topMargin = heighFillImg / 2;
                    lpRelaPart.bottomMargin = heighHisImg / 2;
                    LinearLayout.LayoutParams lpRelaTempPart = (LinearLayout.LayoutParams) partsLayout
                            .getLayoutParams();
                    lpRelaTempPart.height = heighBg + heighFillImg / 2 + heighHisImg / 2;
                    DriverUtils.logInfo("lpRelaPart.height = " + lpRelaTempPart.height);
                    partsBgImage.setLayoutParams(lpRelaPart);
                    partsLayout.setLayoutParams(lpRelaTempPart);
                }

                // To avoid calling this method multiple times again and
                // again
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    // removeGlobalOnLayoutListener is the pre-Jelly Bean name of the same call;
                    // the listener goes away after its first callback even if heighBg was 0 then,
                    // which leaves the tiles at their layout sizes.
                    rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        };
    }

    /**
     * Binds every view from the inflated layout and attaches the listeners; it runs once per
     * onCreateView, before the layout listener is added and before refreshTexts touches the
     * labels.
     */
    private void initViews(View v) {

        editImage = (ImageView) v.findViewById(R.id.overview_img_ed);
        editImage.setOnClickListener(editVehicleListener);

        fillBgImage = (ImageView) v.findViewById(R.id.feature_img_bg_fill);
        fillImage = (ImageView) v.findViewById(R.id.feature_img_fill);
        fillHistoryImage = (ImageView) v.findViewById(R.id.feature_img_his_fill);
        fillImage.setOnClickListener(fillClickListener);

        fillLabel = (TextView) v.findViewById(R.id.feature_tv_fill);
        fillHistoryLabel = (TextView) v.findViewById(R.id.feature_tv_his_fill);

        fillLayout = (RelativeLayout) v.findViewById(R.id.feature_rela_fill_petrol);

        oilBgImage = (ImageView) v.findViewById(R.id.feature_img_bg_oil);

        oilImage = (ImageView) v.findViewById(R.id.feature_img_oil);
        oilHistoryImage = (ImageView) v.findViewById(R.id.feature_img_his_oil);

        oilImage.setOnClickListener(oilClickListener);

        oilLabel = (TextView) v.findViewById(R.id.feature_tv_oil);
        oilHistoryLabel = (TextView) v.findViewById(R.id.feature_tv_his_oil);

        oilLayout = (RelativeLayout) v.findViewById(R.id.feature_rela_fill_oil);

        partsBgImage = (ImageView) v.findViewById(R.id.feature_img_bg_parts);

        partsImage = (ImageView) v.findViewById(R.id.feature_img_parts);
        partsHistoryImage = (ImageView) v.findViewById(R.id.feature_img_his_parts);

        partsImage.setOnClickListener(partsClickListener);

        partsLabel = (TextView) v.findViewById(R.id.feature_tv_parts);
        partsHistoryLabel = (TextView) v.findViewById(R.id.feature_tv_his_parts);

        partsLayout = (RelativeLayout) v.findViewById(R.id.feature_rela_replace_parts);

        avatar = (ImageView) v.findViewById(R.id.overview_avatar);
        // Alpha 70 out of 255 makes the avatar's background mostly transparent.
        avatar.getBackground().setAlpha(70);
        avatar.setOnClickListener(avatarClickListener);

        noticeText = (TextView) v.findViewById(R.id.overview_tv_notice);

        // One shared listener serves all three history icons and tells them apart by identity.
        fillHistoryImage.setOnClickListener(historyClickListener);
        oilHistoryImage.setOnClickListener(historyClickListener);
        partsHistoryImage.setOnClickListener(historyClickListener);

        infoText = (TextView) v.findViewById(R.id.overview_info_tv);
        currentKmText = (TextView) v.findViewById(R.id.overview_currentkm_tv);
        noticeEdit = (EditText) v.findViewById(R.id.overview_ed_notice);
        // Any text change, typed or set in code, marks the note as edited; nothing here compares
        // it with the stored note.
        noticeEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // onPause() checks DriverUtils.noteEdited before saving. setText also fires this
                // watcher, so the note loaded in onResume() sets it too.
                DriverUtils.noteEdited = true;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        oilNoticeIcon = (ImageView) v.findViewById(R.id.feature_img_notice_oil);
        partsNoticeIcon = (ImageView) v.findViewById(R.id.feature_img_notice_parts);
        scrollView = (ScrollView) v.findViewById(R.id.over_scroll);
        adView = (AdView) v.findViewById(R.id.adView);

        // Without a connection none of the ad views are wired, so smallAds, adCloseButton and
        // adCloseViewButton stay null and adView stays the one from the layout.
        if(DriverUtils.isNetworkConnected(mainActivity)) {
            // adView is replaced by the banner from AdHelper, and the listener, close button and
            // the guards in onResume(), onPause() and onDestroy() all use this returned view.
            adView = AdHelper.showBanner(getActivity());
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    DriverUtils.logInfo("Load ads OK kekekekekekek");

                    // Sets the bottom padding to the banner's measured height and keeps the other
                    // three paddings, so the scroll view's last content can move above the banner.
                    scrollView.setPadding(scrollView.getPaddingLeft(), scrollView.getPaddingTop(), scrollView.getPaddingRight(), adView.getMeasuredHeight());

                }
            });
            adCloseViewButton = (ImageView) v.findViewById(R.id.btn_close_adView);
            adCloseViewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    adView.setVisibility(View.GONE);
                    view.setVisibility(View.GONE);
                    // reset the bottom padding
                    scrollView.setPadding(scrollView.getPaddingLeft(), scrollView.getPaddingTop(), scrollView.getPaddingRight(), 0);
                }
            });

            smallAds = (AdsSmall) v.findViewById(R.id.ads_small);
            adCloseButton = (Button) v.findViewById(R.id.ad_btn_close);

            DriverUtils.showAdsWithButton(mainActivity, smallAds, adCloseButton);
        }
    }

    /**
     * Bound only in the connected branch of initViews; both stay null otherwise.
     */
    private AdsSmall smallAds;
    private Button adCloseButton;

    /**
     * Every call to getView, including the framework's, re-runs refreshTexts first, which reads
     * the milestone from a database each time.
     */
    @Override
    public View getView() {
        refreshTexts();
        return super.getView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The banner is paused in onPause and resumed here to follow the fragment's lifecycle.
        if (adView != null) {
            adView.resume();
        }
        DriverUtils.logError("FRAG OVERVIEW REsume");
        final DriverDatabase db;
        // Only a positive vehicle index opens a database; an index of 0 or below leaves the
        // vehicle texts, the note and the notice icons as they were.
        if (appData.getCurrentIndex() > 0) {
            db = new DriverDatabase(getActivity());
        } else {
            db = null;
        }
        if (db != null) {
            Member vec;
            DriverUtils.logError("app.getVecID(" + appData.getCurrentIndex() + ")");
            vec = db.getVehicle(appData.getCurrentIndex());
            if (vec != null) {
                String textInfo = vec.getName() + " - " + vec.getManufacturer() + "\n" + vec.getRegNumber();
                infoText.setText(textInfo);
                // The shown milestone comes from this new DriverDatabase, while the due checks
                // below use the session's milestone for the same index.
                double kmCurrent = db.getVehicleMilestone(vec.getId());
                // A distance unit of 2 selects miles. Every other value shows kilometres.
                if (appData.getDistanceUnit() == 2) {
                    // For a distance unit of 2 and 100 km stored, the text is
                    // DriverUtils.kmToMiles(100) followed by a space and the localized miles
                    // label.
                    currentKmText.setText(DriverUtils.kmToMiles(kmCurrent) + " " + getString(R.string.label_name_unit_distance_miles));
                } else {
                    currentKmText.setText(kmCurrent + " Km");
                }
                noticeEdit.setText(vec.getNote());
                // The avatar is loaded at 100 by 100 and drawn with its corners rounded to a
                // radius of 8.
                avatar.setImageBitmap(DriverUtils.roundBitmapCorners(vec.loadAvatar(getActivity(), 100, 100), 8f));
                // check notice
                Calendar cal = Calendar.getInstance();
                // Both due checks get the same timestamp and the same session milestone, so they
                // judge the same moment.
                double kmPresent = appData.getSession().getVehicleMilestone(appData.getCurrentIndex());

                // check whether an oil change is due
                boolean resultOil = appData.getSession().checkOilState(appData.getCurrentIndex(),
                        cal.getTimeInMillis(), kmPresent);
                // check whether parts are due for replacement
                boolean resultParts = appData.getSession().checkPartState(appData.getCurrentIndex(),
                        cal.getTimeInMillis(), kmPresent);
                DriverUtils.logError("Oil state resule[" + resultOil + "]");
                // VISIBLE shows the oil notice; INVISIBLE in the else branch hides it but keeps
                // its space in the layout.
                if (resultOil) {
                    oilNoticeIcon.setVisibility(View.VISIBLE);
                    // Show alert change oil
                    if (DriverUtils.oilAlertPending) {
                        DriverUtils.oilAlertPending = false;
                        PartsActionDialog dialog = PartsActionDialog.newInstance(
                                getString(R.string.label_notify_oil) + " " + vec.getName(),
                                2,
                                vec.getId());
                        // The oil and parts alerts are both added to the activity's fragment
                        // manager under the same tag, msgnotice.
                        dialog.show(getActivity().getSupportFragmentManager(), "msgnotice");
                    }
                } else {
                    oilNoticeIcon.setVisibility(View.INVISIBLE);
                }

                if (resultParts) {
                    partsNoticeIcon.setVisibility(View.VISIBLE);
                    // DriverUtils.partsAlertPending is cleared before the due part ids are read, so
                    // an empty or null list uses up the alert without showing a dialog.
                    if (DriverUtils.partsAlertPending) {
                        DriverUtils.partsAlertPending = false;
                        List<Long> listIDParts = db.getDuePartIds(vec.getId());
                        // Show alert replace parts
                        if (listIDParts != null && listIDParts.size() > 0) {
                            DriverUtils.logError("listIDParts[" + listIDParts.size() + "]");
                            // The two arrays run in parallel in the order getDuePartIds returned:
                            // for due ids 5 and 9, listIds is {5, 9} and listPartsName holds
                            // getPartName(5) and getPartName(9).
                            long[] listIds = new long[listIDParts.size()];
                            String[] listPartsName = new String[listIDParts.size()];
                            // The session is opened for reading around the getPartName calls and
                            // closed right after the loop.
                            appData.getSession().openRead();
                            for (int i = 0; i < listIDParts.size(); i++) {
                                DriverUtils.logInfo("Name Parts [" + listPartsName[i] + "]");
                                listPartsName[i] = appData.getSession().getPartName(listIDParts.get(i));
                                listIds[i] = listIDParts.get(i);
                            }
                            appData.getSession().close();
                            for (int i = 0; i < listPartsName.length; i++) {
                                DriverUtils.logInfo("listPartsName [" + listPartsName[i] + "]");
                            }
                            PartsActionDialog dialog = PartsActionDialog.newInstance(
                                    getString(R.string.label_notify_parts) + " " + vec.getName(),
                                    3, vec.getId(),
                                    listPartsName, listIds);
                            dialog.show(getActivity().getSupportFragmentManager(), "msgnotice");
                        }
                    }
                } else {
                    partsNoticeIcon.setVisibility(View.INVISIBLE);
                }

            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        DriverUtils.logError("FRAG OVERVIEW Pause");
        // Update the note only if its text changed
        if (DriverUtils.noteEdited) {
            // The flag is reset before the save, so if the update throws or the index is 0 or
            // below, that edit is not written on a later pause unless the text changes again.
            DriverUtils.noteEdited = false;
            DriverUtils.logError("update vehicle note");
            int vecId = appData.getCurrentIndex();
            // The note, an emptied one too, is saved for a vehicle with a positive index.
            if (vecId > 0) {
                // save the note of the current vehicle
                DriverUtils.logError("Update Note Vehicle on pause");
                // The note goes through the activity's vehicle database, not through the session
                // or a new DriverDatabase.
                mainActivity.getVehicleDb().updateVehicleNote(vecId, noticeEdit.getText().toString());
            }
        } else {
            DriverUtils.logError("none update vehcile on pause");
        }
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            // Releases the banner when the fragment is destroyed.
            adView.destroy();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DriverUtils.logInfo("CREATE View FRAG OVERVIEW");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.layout_overview, container, false);
        // initViews must run before the listener is added, since the listener reads the bound
        // image views on its first layout.
        initViews(rootView);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        return rootView;
    }

    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        DriverUtils.logError("FRAG OVERVIEW RUN Attach to activity");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DriverUtils.logInfo("CREATE FRAG OVERVIEW");
        // Taken here, before onCreateView, so initViews can use mainActivity for the network check
        // and the small ads.
        mainActivity = (MainActivity) getActivity();
        // AppData is reached by casting the application context.
        appData = (AppData) mainActivity.getApplicationContext();
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        DriverUtils.logError("FRAG OVERVIEW RUN onVIEWCREATED");
        // Runs after onCreateView has bound the labels, so refreshTexts can fill them.
        refreshTexts();
    }

    private View.OnClickListener editVehicleListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // get current vehicle item
            DriverDatabase db;
            db = new DriverDatabase(mainActivity);
            Member vehicleCurrent = db.getVehicle(appData.getCurrentIndex());
            // indexOf relies on Member.equals; when no list entry equals the loaded vehicle, or
            // getVehicle returned null, posvec is -1.
            int posVehicle = appData.getMembers().indexOf(vehicleCurrent);
            Intent intent = new Intent(mainActivity, ActivityAddUpdateVehicle.class);
            Bundle bundle = new Bundle();
            // pos list vehicle
            bundle.putInt("posvec", posVehicle);
            // updatevec is added only for a positive index, so with no current vehicle the extras
            // carry posvec alone.
            if (appData.getCurrentIndex() > 0) {
                bundle.putBoolean("updatevec", true);
            }
            // The extras are nested in a Bundle under packageupdatevec rather than set on the
            // intent directly.
            intent.putExtra("packageupdatevec", bundle);
            mainActivity.startActivity(intent);
        }
    };

    private View.OnClickListener fillClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // This listener and the oil and parts listeners start their screens through the
            // activity and pass no extras.
            Intent in = new Intent(getActivity(), ActivityFillPetrol.class);
            getActivity().startActivity(in);
        }
    };

    private View.OnClickListener oilClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent in = new Intent(getActivity(), ActivityOil.class);
            getActivity().startActivity(in);
        }
    };

    private View.OnClickListener partsClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Intent in = new Intent(getActivity(), ActivityParts.class);
            getActivity().startActivity(in);
        }
    };

    private View.OnClickListener historyClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent in = null;
            // The clicked view is compared by reference; any view other than the three leaves in
            // null, and nothing starts.
            if (v == fillHistoryImage) {
                in = new Intent(mainActivity, ActivityHisFill.class);
            } else if (v == oilHistoryImage) {
                in = new Intent(mainActivity, ActivityHisOil.class);
            } else if (v == partsHistoryImage) {
                in = new Intent(mainActivity, ActivityHisParts.class);
            }
            if (in != null) {
                // This starts the activity through the fragment, whereas the tile listeners call
                // startActivity on the activity.
                startActivity(in);
            }
        }
    };

    private View.OnClickListener avatarClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            List<Member> vehicleList = appData.getMembers();
            for (int i = 0; i < vehicleList.size(); i++) {
                Member vec = vehicleList.get(i);
                // The first member whose id equals the current index gets the capture. If none
                // matches, the click does nothing.
                if (vec.getId() == appData.getCurrentIndex()) {
                    mainActivity.startCameraCapture(vec.getId());
                    break;
                }
            }
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only forwards to the superclass; the fragment itself rebuilds nothing on a configuration
        // change.
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Returns the icon bound in initViews, so it is null before onCreateView; the same holds for
     * getOilNoticeIcon.
     */
    public ImageView getPartsNoticeIcon() {
        return partsNoticeIcon;
    }

    public ImageView getOilNoticeIcon() {
        return oilNoticeIcon;
    }

    /**
     * Resets the feature labels from resources and shows the current milestone in the unit chosen
     * by the distance unit. This uses the session database when there is one and a new
     * DriverDatabase otherwise.
     */
    public void refreshTexts() {
        DriverDatabase databaseDriver;

        // The labels are re-read from resources on every call.
        fillLabel.setText(R.string.label_fill);
        fillHistoryLabel.setText(R.string.label_his);
        oilLabel.setText(R.string.label_oil);
        oilHistoryLabel.setText(R.string.label_his);
        partsLabel.setText(R.string.label_parts);
        partsHistoryLabel.setText(R.string.label_his);
        noticeText.setText(R.string.label_notice);

        if (appData.getSession() != null) {
            databaseDriver = appData.getSession();
        } else {
            databaseDriver = new DriverDatabase(mainActivity);
        }

        // Unlike onResume, the milestone is read even when the current index is 0 or below.
        double curentKm = databaseDriver.getVehicleMilestone(appData.getCurrentIndex());

        // Same unit rule as in onResume(): 2 means miles and every other value means kilometres.
        if (appData.getDistanceUnit() == 2) {
            currentKmText.setText(DriverUtils.kmToMiles(curentKm) + " " + getString(R.string.label_name_unit_distance_miles));
        } else {
            currentKmText.setText(curentKm + " Km");
        }
    }

}
