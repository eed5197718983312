/*
 * Shows the app's vehicles as a list, reads them from the database that the application object
 * holds, and schedules ads and a maintenance reminder around that list. onCreate must run before
 * onCreateView: it stores the host MainActivity and the AppData application, and onCreateView
 * needs those to fetch the database and bind the views. Each onResume then rebuilds the list from
 * the database, appends one extra Member(1) row, shares the list through AppData, and checks
 * whether a reminder is due. The reminder dialog calls back into onSelectDone, which reloads the
 * same list into the adapter.
 */
package dvms.driverplus.fragment;

import ads.lib.AdLoader;
import ads.lib.AdsSmall;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

import dvms.driverplus.ActivityAddUpdateVehicle;
import dvms.driverplus.ActivityRequirePro;
import dvms.driverplus.MainActivity;
import dvms.driverplus.R;
import dvms.driverplus.adapter.VehicleListAdapter;
import dvms.driverplus.listener.SelectCallback;
import dvms.driverplus.database.DriverDatabase;
import dvms.driverplus.dialog.VecCheckboxDialog;
import dvms.driverplus.model.AppData;
import dvms.driverplus.model.Member;
import dvms.driverplus.util.AdHelper;
import dvms.driverplus.util.DriverUtils;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.util.Calendar;
import java.util.List;

public class VehicleListFragment extends Fragment implements SelectCallback {
    long selectedId = -1L;

    /**
     * List of the vehicles kept in the app
     */
    private ListView vehicleList;
    /**
     * Set in onCreateView from appData, so onResume and onSelectDone, which both query it, rely on
     * onCreateView having run first.
     */
    private DriverDatabase database;
    /**
     * Rebuilt on every resume and select-done; it always ends with the extra Member(1) row, and
     * the same list object is handed to both appData and the adapter.
     */
    private List<Member> items;

    /**
     * Cast from the host activity in onCreate, so this fragment only works inside a MainActivity;
     * any other host throws ClassCastException.
     */
    private MainActivity mainActivity;

    /**
     * Runs once per raised flag: clearing promptLocationOnStart first means a later call skips
     * the check, even if it throws partway. Any exception is swallowed so a failing reminder check
     * never breaks the list refresh that calls this.
     */
    private void showReminderIfDue() {
        try {
            if (DriverUtils.promptLocationOnStart) {
                DriverUtils.promptLocationOnStart = false;
                boolean dueVecMaintainance = false;
                // If this returns null, dueVecMaintainance stays false and no dialog is shown.
                long[] vecIds = database.getVehicleIds();
                if (vecIds != null) {
                    Calendar cal = Calendar.getInstance();
                    // Stops at the first vehicle that is due. With ids {4, 7, 9}, if vehicle 7 is
                    // due, vehicle 9 is never checked and the dialog opens; if none is due, the
                    // flag keeps the last result, false.
                    for (int i = 0; i < vecIds.length; i++) {
                        long vecId = vecIds[i];
                        double kmMaintained = database.getVehicleMilestone(vecId);
                        // Each vehicle is checked against the current time and that vehicle's own
                        // stored mileage.
                        dueVecMaintainance = database.checkMaintenanceVec(vecId, cal.getTimeInMillis(), kmMaintained);
                        if (dueVecMaintainance)
                            break;
                    }
                }
                if (dueVecMaintainance) {
                    final VecCheckboxDialog dialogVecRemind = VecCheckboxDialog.newInstance();
                    // The dialog reports back through onSelectDone, which reloads the list after
                    // the user's choice.
                    dialogVecRemind.setCallback(this);
                    dialogVecRemind.show(mainActivity.getMainFragmentManager(), "dialogremindvec");
                } else {
                    DriverUtils.logError("Ko hien thong bao");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The application context cast to AppData; it supplies the database session and holds the
     * member list shared with other screens.
     */
    private AppData appData;
    private TextView copyrightText;

    /**
     * Request code 3 routes the crop result to the case-3 branch of onActivityResult; the extras
     * ask for a square 3:3 crop scaled to 300 by 300 pixels.
     */
    private void openCropper() {
        Intent intent = new Intent(getActivity(), CropImage.class);
        intent.putExtra("image-path", cropFile.getPath());
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 3);
        intent.putExtra("aspectY", 3);
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        startActivityForResult(intent, 3);
    }

    /**
     * The arguments bundle is left empty; the fragment reads no arguments.
     */
    public static VehicleListFragment newInstance() {
        Bundle args = new Bundle();
        VehicleListFragment fragment = new VehicleListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private File cropFile;

    private void bindViews(final View rootView) {

        vehicleList = (ListView) rootView.findViewById(R.id.main_lv);
        copyrightText = (TextView) rootView.findViewById(R.id.tv_copyright);
        adView = (AdView) rootView.findViewById(R.id.adView);
        if (DriverUtils.isNetworkConnected(mainActivity)) {
            // The full-screen ad shows 5 seconds after the views are bound, and only once per
            // fragment instance, because the flag is cleared after it is shown.
            if (fullAdPending) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        (new AdLoader(mainActivity, DriverUtils.getLocaleTag(), "Full")).showAd(false);
                        fullAdPending = false;
                    }
                }, 5000);
            }
            // The banner is set up 10 seconds after the views are bound, so it comes after the
            // full-screen ad.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Replaces the banner found in the layout. From here on, resume, pause and
                    // destroy act on the view that AdHelper returns.
                    adView = AdHelper.showBanner(mainActivity);
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                            DriverUtils.logError("Ads Faile to load");
                            String err = "";
                            // An error code outside 0 to 3 leaves err empty, so a blank line is
                            // logged between the markers.
                            switch (errorCode) {
                                case 0:
                                    err = ("Internal error");
                                    break;
                                case 1:
                                    err = ("Invalid request");
                                    break;
                                case 2:
                                    err = ("Network Error");
                                    break;
                                case 3:
                                    err = ("No fill");
                                    break;
                            }
                            DriverUtils.logInfo("***********");
                            DriverUtils.logError(err);
                            DriverUtils.logInfo("***********");
                        }

                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            DriverUtils.logInfo("Load ads OK kekekekekekek");
                            // Bottom padding equal to the banner height keeps the last row from
                            // being hidden behind the banner.
                            vehicleList.setPadding(vehicleList.getPaddingLeft(), vehicleList.getPaddingTop(), vehicleList.getPaddingRight(), adView.getMeasuredHeight());
                        }
                    });
                    closeAdImage = (ImageView) rootView.findViewById(R.id.btn_close_adView);
                    closeAdImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            adView.setVisibility(View.GONE);
                            v.setVisibility(View.GONE);
                            vehicleList.setPadding(vehicleList.getPaddingLeft(), vehicleList.getPaddingTop(), vehicleList.getPaddingRight(), copyrightText.getMeasuredHeight());
                        }
                    });
                }
            }, 10000);

            smallAd = (AdsSmall) rootView.findViewById(R.id.ads_small);
            closeAdButton = (Button) rootView.findViewById(R.id.ad_btn_close);
            // The small ad and its close button are handed over together, so DriverUtils can wire
            // the button to that ad.
            DriverUtils.showAdsWithButton(mainActivity, smallAd, closeAdButton);
        }

    }

    private AdsSmall smallAd;

    @Override
    public View getView() {
        prepare();
        return super.getView();
    }

    @Override
    public void onResume() {
        super.onResume();
        DriverUtils.logError("Fragment main resume");


        // KHoi tao adapter
        items = database.getAllVehicles();
        // The extra row is appended after the database rows, so the list is never empty, even when
        // no vehicles are stored.
        items.add(new Member(1));
        appData.setMembers(items);

        // A new adapter on every resume makes changes saved in other activities show up when the
        // user returns.
        VehicleListAdapter adapter = new VehicleListAdapter(this, items);
        vehicleList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        vehicleList.setPadding(vehicleList.getPaddingLeft(), vehicleList.getPaddingTop(), vehicleList.getPaddingRight(), copyrightText.getMeasuredHeight());

        // The null check covers the time before any banner is found or created; lifecycle events
        // are passed on to whichever banner adView holds at that moment.
        if (null != adView) adView.resume();
        // Runs after the list is rebuilt, so a reminder dialog appears over current data.
        showReminderIfDue();
    }

    @Override
    public void onPause() {
        super.onPause();
        DriverUtils.logError("Fragment main pause");
        if (null != adView) adView.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DriverUtils.logError("fragmetn main destroy");
        if (null != adView) adView.destroy();
    }

    public void prepare() {

    }

    private Button closeAdButton;
    private ImageView closeAdImage;
    private AdView adView;
    private boolean fullAdPending = true;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled or failed results are ignored for both request codes.
        if (resultCode != Activity.RESULT_OK)
            return;
        switch (requestCode) {
            // Code 2 leads straight into cropping; code 3 is the crop activity's result.
            case 2:
                openCropper();
                break;
            case 3:
                String photo = intent.getStringExtra("image-path");
                // The returned path and a readable cropFile gate the save. The bitmap is read from,
                // and written back to, cropFile.
                if (photo == null)
                    return;
                // The returned path only acts as a gate; the image is read from cropFile itself
                // and then written back to it.
                Bitmap bitmap = BitmapFactory.decodeFile(cropFile.getPath());
                if (bitmap == null)
                    return;
                DriverUtils.saveBitmap(cropFile.getAbsolutePath(), bitmap);
                // Prints the pixel memory. For example, a bitmap 300 pixels high with 1200-byte
                // rows prints 360000.
                System.out.println("=============> size: " + bitmap.getRowBytes() * bitmap.getHeight());
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DriverUtils.logError("Create FragmentMain");
        // Captured here, before onCreateView, because bindViews and the ad runnables use this
        // reference.
        mainActivity = (MainActivity) getActivity();
        appData = (AppData) getActivity().getApplicationContext();
        // Tells the host that this fragment takes part in the options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        DriverUtils.logError("Create View FragmentMain");
        DriverUtils.logInfo("CREATE FRAG MAIN");

        // Must be fetched before bindViews and before any resume, since both depend on the
        // database being set.
        database = appData.getSession();
        // Logs whether the session was available, which is the first thing to check if later
        // queries fail.
        DriverUtils.logError(database != null ? "DB != null kaka" : "DB null roi bun nhi");
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        bindViews(rootView);
        return rootView;
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            VehicleListAdapter adapter = (VehicleListAdapter) vehicleList.getAdapter();

            List<Member> vehicles = adapter.getVehicles();
            Member item = vehicles.get(position);
            if (item.getPosition() == 1) {
                Intent intent = new Intent(getActivity(), ActivityRequirePro.class);
                startActivity(intent);
                vehicleList.setItemChecked(position, true);

            } else {

                DriverUtils.logInfo("click item at pos = " + position);
                vehicleList.setItemChecked(position, true);
                Intent intent = new Intent(getActivity(), ActivityAddUpdateVehicle.class);
                Bundle pack = new Bundle();
                pack.putInt("posvec", position);
                if (item.getId() > 0)
                    pack.putBoolean("updatevec", true);
                else
                    pack.putBoolean("updatevec", false);
                intent.putExtra("packageupdatevec", pack);

                startActivity(intent);
            }

        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DriverUtils.logError("Config change Fragment Main");
    }

    /**
     * Both branches build the list the same way: database rows plus Member(1), also stored in
     * appData. If the adapter already exists it gets the new list and a change notice; otherwise a
     * new adapter is attached.
     */
    @Override
    public void onSelectDone() {
        VehicleListAdapter adapter = (VehicleListAdapter) vehicleList.getAdapter();
        if (adapter != null) {
            items = database.getAllVehicles();
            items.add(new Member(1));
            appData.setMembers(items);
            adapter.setVehicles(items);
            adapter.notifyDataSetChanged();
        } else {
            items = database.getAllVehicles();
            items.add(new Member(1));
            appData.setMembers(items);
            adapter = new VehicleListAdapter(this, items);
            vehicleList.setAdapter(adapter);
        }

    }
}
