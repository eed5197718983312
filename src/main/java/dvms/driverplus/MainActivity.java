/*
 * Runs the app's main screen. It asks for storage and then location permission, loads vehicle data
 * and settings on a background task, and then builds the topbar and the two side drawers. It shows
 * either the vehicle list or the overview fragment in the content frame. Drawer taps only record a
 * pending action, which runs in onDrawerClosed through runLeftAction or runRightAction. The
 * application-wide AppData holds the vehicle count, the current vehicle id and the units, and
 * every screen launcher checks it first. Avatar photos go through a source chooser (request 5) and
 * a crop step (request 3) before the database is updated.
 */
package dvms.driverplus;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.maps.model.LatLng;

import dvms.driverplus.adapter.LeftMenuAdapter;
import dvms.driverplus.adapter.RightMenuAdapter;
import dvms.driverplus.cropimage.InternalStorageContentProvider;
import dvms.driverplus.database.DriverDatabase;
import dvms.driverplus.dialog.ConfirmDialog;
import dvms.driverplus.dialog.VehicleChooserDialog;
import dvms.driverplus.dialog.MessageDialog;
import dvms.driverplus.dialog.SearchVehicleChooserDialog;
import dvms.driverplus.fragment.OverviewFragment;
import dvms.driverplus.fragment.VehicleListFragment;
import dvms.driverplus.listener.ConfirmCallback;
import dvms.driverplus.listener.UiUpdateListener;
import dvms.driverplus.listener.VehicleChoiceCallback;
import dvms.driverplus.location.LocationFinder;
import dvms.driverplus.model.AppData;
import dvms.driverplus.model.Member;
import dvms.driverplus.model.MenuItem2;
import dvms.driverplus.model.DealCategory;
import dvms.driverplus.places.DealCategoriesTask;
import dvms.driverplus.service.GetCurrentLocation;
import dvms.driverplus.util.DriverUtils;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hosts the drawers and the content fragments and receives the callbacks of the vehicle choosers
 * and the exit confirmation: onVehicleChosen, onRowSelected, onOkClick and onCancelClick.
 */
public class MainActivity extends AppCompatActivity implements UiUpdateListener, VehicleChoiceCallback, ConfirmCallback {
    /**
     * Request code for the vehicle update result; onActivityResult also requires resultCode
     * DriverUtils.resultUpdateVec.
     */
    public static int requestUpdateVec = 1;

    /**
     * Row of the left menu that stays checked. Row 0 is the header item, so real rows start at 1,
     * and only rows 1 (list) and 2 (overview) are ever stored here by leftItemClick. It is saved
     * in onSaveInstanceState, and a restored value of 2 makes the setup task show the overview
     * again.
     */
    private int previousPos = 1;

    private ImageView topbarLeftToggle;
    private ImageView topbarRightToggle;
    private ImageView topbarPetrolButton;
    private ImageView topbarRouteButton;
    private ImageView topbarKmButton;
    private TextView topbarPetrolText;
    private TextView topbarRouteText;
    private TextView topbarKmText;
	
	private DrawerLayout drawerLayout;
	private ListView leftDrawerList;
	private ListView rightDrawerList;
	private List<MenuItem2> leftMenuItems;
	private List<MenuItem2> rightMenuItems;
	private LeftMenuAdapter leftMenuAdapter;
	private RightMenuAdapter rightMenuAdapter;
	private FragmentManager mainFragmentManager;
	private DriverDatabase vehicleDb;
	private AppData appData;

	private DisplayMetrics displayMetrics;
	/**
	 * File that receives a captured or gallery-picked image before cropping; after re-creation it
	 * is null and is rebuilt from tempFilePath.
	 */
	private File cameraFile;
    /**
     * Camera output target: a file URI when external storage is mounted, otherwise the internal
     * content provider's URI.
     */
    private Uri outputUri;
	/**
	 * Path restored from the "mfiletemp" key in onCreate; it is "" when nothing was saved.
	 */
	private String tempFilePath;
	private List<DealCategory> dealCategories;
	/**
	 * Last location fix from LocationFinder; it stays null until the first non-null fix arrives.
	 */
	private LatLng currentLatLng;

    /**
     * Vehicle whose avatar is being captured; -1 means none. It is set by startCameraCapture and
     * cleared after the avatar is written or on any non-OK activity result.
     */
    private long pendingPhotoVecId = -1;
	/**
	 * Holds the cropped image path only between the crop result and the database update, then goes
	 * back to "".
	 */
	private String currentPhotoPath;
	private boolean busy = false;
	private boolean isFirstRun = true;
	private int nearbyMode = 0; // 0 - dai ly, 1 - sua chua

	/**
	 * Both are set by startLocationAlarm and read by stopLocationAlarm, which does nothing while
	 * alarmManager is still null.
	 */
	private PendingIntent locationIntent;
	private AlarmManager alarmManager;

    /**
     * Left-menu row tapped while the drawer was open; -1 means nothing to run. It is consumed and
     * reset when the left drawer finishes closing.
     */
    private int pendingLeftAction = -1;
    private int pendingRightAction = -1;
	private LocationFinder.LocationCallback locationListener;
	/**
	 * 1 means the vehicle list is shown; 2 means the overview is shown on the back stack under
	 * "detail".
	 */
	private int currentScreen = 1;

	/**
	 * Keeps the two toggle icons in step with the drawers and disables the topbar shortcuts while
	 * a drawer is open.
	 */
	private DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
        @Override
        public void onDrawerOpened(View drawerView) {
            supportInvalidateOptionsMenu();

            // Only the drawer that is fully open gets its toggle marked as selected.
            if(drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                topbarLeftToggle.setSelected(true);
                topbarRightToggle.setSelected(false);
            } else if(drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                topbarLeftToggle.setSelected(false);
                topbarRightToggle.setSelected(true);
            }

            setTopbarEnabled(false);
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            supportInvalidateOptionsMenu();
            // Uses isDrawerVisible rather than isDrawerOpen. When one drawer closes while the
            // other is still sliding in (the right toggle closes START, then opens END), the
            // incoming drawer's toggle stays selected.
            if(drawerLayout.isDrawerVisible(Gravity.LEFT)) {
                topbarLeftToggle.setSelected(true);
                topbarRightToggle.setSelected(false);
            } else if(drawerLayout.isDrawerVisible(Gravity.RIGHT)) {
                topbarLeftToggle.setSelected(false);
                topbarRightToggle.setSelected(true);
            } else {
                topbarLeftToggle.setSelected(false);
                topbarRightToggle.setSelected(false);
            }

            setTopbarEnabled(true);

            // run the menu action chosen before the drawer closed
            if(drawerView.getId() == R.id.left_drawer) {
                // Dispatch is by drawer id, so only the closing drawer's pending action runs. A
                // close without a menu tap finds -1 and runs nothing.
                runLeftAction();
            } else if(drawerView.getId() == R.id.right_drawer) {
                runRightAction();
            }
        }

        @Override
        public void onDrawerStateChanged(int newState) {

        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {

        }
    };


	/**
	 * Restores state first, then continues only once write-storage permission is held. Without it,
	 * request code 2 is sent and setup resumes in onRequestPermissionsResult. When storage is
	 * already granted, initAfterPermission runs at once and location permission is not requested
	 * here.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MobileAds.initialize(this, getString(R.string.idads_app));

		setContentView(R.layout.activity_main);
		DriverUtils.logError("Create MainActivity ");

		// Restores the screen, the checked row, the pending photo vehicle and the camera file
		// path, so a result that arrives after the activity was re-created can still be handled.
		if(savedInstanceState != null) {
			previousPos = savedInstanceState.getInt("previousPos");
            currentScreen = savedInstanceState.getInt("currentScreen");
			tempFilePath = savedInstanceState.getString("mfiletemp");
            pendingPhotoVecId = savedInstanceState.getLong("idVec");
            if(tempFilePath == null) {
                tempFilePath = "";
            }

        }
		int hasWriteStoragePermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

		DriverUtils.logError("permission storage: " + hasWriteStoragePermission);
		DriverUtils.logError("PackageManager.PERMISSION_GRANTED: " + PackageManager.PERMISSION_GRANTED);
		// Storage is requested before location; the location request is made only from the storage
		// grant handler.
		if(hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
            DriverUtils.logError("vo chay popup request permission");
			ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
		} else {
            DriverUtils.logError("Co permission chay roi");
			initAfterPermission();
		}
	}

	/**
	 * The fragment manager is cached here. openHomeScreen, openDetailScreen and onActivityResult
	 * use it, so they assume onPostCreate has run.
	 */
	@Override protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mainFragmentManager = getSupportFragmentManager();
	}

	/**
	 * Applies the saved language, then starts LocationFinder. Each non-null fix replaces
	 * currentLatLng, which detectCountryCode and getCurrentLatLng read; a null fix keeps the
	 * previous value.
	 */
	private void initLocationTracking() {
		DriverUtils.logError("Vao Check language");
        DriverUtils.applySavedLanguage(this);
        locationListener = new LocationFinder.LocationCallback() {
            @Override public void onLocation(Location location) {
				DriverUtils.logError("Vao Location listener");
				if(location != null) {
					currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
				} else {
					DriverUtils.logError("location null");
				}
			}
        };

        LocationFinder locationTracker = new LocationFinder(this, locationListener);
        locationTracker.startUpdates();
	}

	/**
	 * Needs the inflated layout. It is called from the setup task's onPostExecute, so the topbar
	 * fields stay null until then.
	 */
	private void bindTopbarViews() {
		topbarLeftToggle = (ImageView) findViewById(R.id.topbar_toggle_left);
		topbarRightToggle = (ImageView) findViewById(R.id.topbar_toggle_right);
		topbarPetrolButton = (ImageView) findViewById(R.id.topbar_petrol);
		topbarRouteButton = (ImageView) findViewById(R.id.topbar_route);
		topbarKmButton = (ImageView) findViewById(R.id.topbar_km);
        topbarPetrolText = (TextView) findViewById(R.id.topbar_tv_petrol);
        topbarRouteText = (TextView) findViewById(R.id.topbar_tv_route);
        topbarKmText = (TextView) findViewById(R.id.topbar_tv_km);
		topbarLeftToggle.setOnClickListener(leftToggleClick);
		topbarRightToggle.setOnClickListener(rightToggleClick);
		topbarPetrolButton.setOnClickListener(petrolClick);
		topbarRouteButton.setOnClickListener(routeClick);
		topbarKmButton.setOnClickListener(kmClick);
	}

	/**
	 * Closes the right drawer first so that only one drawer is ever open, then toggles the left
	 * one.
	 */
	private View.OnClickListener leftToggleClick = new View.OnClickListener() {
		@Override public void onClick(View v) {
			if(drawerLayout.isDrawerOpen(Gravity.END)) {
				drawerLayout.closeDrawer(Gravity.END);
			}

			if(drawerLayout.isDrawerOpen(Gravity.START)) {
				drawerLayout.closeDrawer(Gravity.START);
			} else {
				drawerLayout.openDrawer(Gravity.START);
			}
		}
	};

	/**
	 * Mirror of the left toggle: closes START first, then toggles END.
	 */
	private View.OnClickListener rightToggleClick = new View.OnClickListener() {
		@Override public void onClick(View v) {
			if(drawerLayout.isDrawerOpen(Gravity.START)) {
				drawerLayout.closeDrawer(Gravity.START);
			}

			if(drawerLayout.isDrawerOpen(Gravity.END)) {
				drawerLayout.closeDrawer(Gravity.END);
			} else {
				drawerLayout.openDrawer(Gravity.END);
			}

		}
	};

	/**
	 * Three-way gate used by the vehicle screens. With no vehicles it shows a notice; with no
	 * current vehicle (index <= 0) it shows the chooser with this activity as listener; otherwise
	 * it opens the fill screen. onVehicleChosen only stores the choice, so the screen itself opens
	 * on a later tap.
	 */
	private View.OnClickListener petrolClick = new View.OnClickListener() {
		@Override public void onClick(View v) {
			int vecCount = appData.getVehicleCount();

			if(vecCount <= 0) {
				MessageDialog.newResourceMessageNoClose(R.string.app_name, R.string.msg_notice_vehicle_empty).show(getSupportFragmentManager(), "msgnotice");
				return;
			}

			if(appData.getCurrentIndex() <= 0) {
				VehicleChooserDialog dialog = VehicleChooserDialog.newInstance();
				dialog.setListener(MainActivity.this);
				dialog.show(getSupportFragmentManager(), "dialogchoosevec");
			} else {
				DriverUtils.logInfo("I'm click Petrol");
				Intent intent = new Intent(MainActivity.this, ActivityFillPetrol.class);
				startActivity(intent);
			}
		}
	};

	/**
	 * Same gate as petrolClick, but it opens ActivityOil.
	 */
	private View.OnClickListener routeClick = new View.OnClickListener() {
		@Override public void onClick(View v) {
			DriverUtils.logInfo("I'm click Rout");
			int vecCount = appData.getVehicleCount();
			if(vecCount <= 0) {
				MessageDialog.newResourceMessageNoClose(R.string.app_name, R.string.msg_notice_vehicle_empty).show(getSupportFragmentManager(), "msgnotice");
				return;
			}

			if(appData.getCurrentIndex() <= 0) {
				VehicleChooserDialog dialog = VehicleChooserDialog.newInstance();
				dialog.setListener(MainActivity.this);
				dialog.show(getSupportFragmentManager(), "dialogchoosevec");
			} else {
				Intent intent = new Intent(MainActivity.this, ActivityOil.class);
				startActivity(intent);
			}
		}
	};

    /**
     * Unlike the petrol and route buttons, the chooser here is built with newInstance(true, 6) and
     * no listener is set, so what follows a choice is left to the dialog.
     */
    private View.OnClickListener kmClick = new View.OnClickListener() {
		@Override public void onClick(View v) {
            DriverUtils.logInfo("I'm click KM");
            int vecCount = appData.getVehicleCount();

            if(vecCount <= 0) {
                MessageDialog.newResourceMessageNoClose(R.string.app_name, R.string.msg_notice_vehicle_empty).show(getSupportFragmentManager(), "msgnotice");
            } else if(appData.getCurrentIndex() <= 0) {
                VehicleChooserDialog dialog = VehicleChooserDialog.newInstance(true, 6);
                dialog.show(getSupportFragmentManager(), "dialogchoosevec");
            } else {
                Intent i = new Intent(MainActivity.this, ActivityAddKM.class);
                startActivity(i);
            }
		}
	};

	//xy ly su kien click Menu trai
	private AdapterView.OnItemClickListener leftItemClick = new AdapterView.OnItemClickListener() {
		// Position 0 is the header row and is ignored, and the drawer stays open. Another row
		// closes the drawer and, if it differs from previousPos, is queued for onDrawerClosed.
		// Only rows 1 and 2 move previousPos, because only they change the content frame. For
		// example, tapping row 4 on the list queues 4 while previousPos stays 1.
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			DriverUtils.logInfo("Click item " + position + " cua MENU LEFT");
            if(position != 0) {
                drawerLayout.closeDrawer(Gravity.START);
                if(position != previousPos) {
                    pendingLeftAction = position;
                    if(position == 2) {
                        previousPos = position;
                    } else if( position == 1) {
                        previousPos = position;
                    }
                }
            }

            // Moves the check back to previousPos, so a row that only launches something does not
            // stay marked. Tapping the already-checked row just closes the drawer.
            leftDrawerList.setItemChecked(previousPos, true);
        }
	};

	//xy ly su kien click MENU phai
	private AdapterView.OnItemClickListener rightItemClick = new AdapterView.OnItemClickListener() {
		// The right menu has no header row, so position 0 is its first item. Every tap is queued,
		// repeats included.
		@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			DriverUtils.logInfo("Click item " + position + " cua MENU Right");
			drawerLayout.closeDrawer(Gravity.END);
            pendingRightAction = position;
		}
	};

	@Override public void onBackPressed() {
		// On the vehicle list, Back asks for confirmation, and onOkClick finishes. On the
		// overview, super pops the "detail" back stack entry and the home state and menu check are
		// restored.
		if(currentScreen == 1) {
		    ConfirmDialog confirmDialog = ConfirmDialog.newInstance(R.string.msg_exit, R.string.label_ok);
            confirmDialog.setCallback(this);
            confirmDialog.show(getSupportFragmentManager(), "dialogYesNo");
		} else {
			super.onBackPressed();

			// Popping "detail" returns to the list, so both trackers go back to 1 and row 1 is
			// re-checked.
			if(currentScreen == 2) {
                currentScreen = 1;
                previousPos = 1;
				leftDrawerList.setItemChecked(currentScreen, true);
			}
		}
	}

	/**
	 * Code 2 is the storage request sent from onCreate; code 1 is the location request sent after
	 * storage is granted.
	 */
	@Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 2: {
				DriverUtils.logError("chay permission Storage");
				boolean isGranted = true;

				// An empty grant array counts as a denial, as does any single denied entry.
				if(grantResults.length > 0) {
					for(int grant : grantResults) {
						if(grant != PackageManager.PERMISSION_GRANTED) {
							isGranted = false;
							break;
						}
					}
				} else {
					isGranted = false;
				}


				// With storage granted, setup continues at once only if both location permissions
				// are held; otherwise it asks for them and continues in case 1.
				if (grantResults.length > 0
						&& isGranted) {
					int hasCoarse = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION);
					int hasFined = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);

					if(hasCoarse == PackageManager.PERMISSION_GRANTED && hasFined == PackageManager.PERMISSION_GRANTED) {
						DriverUtils.logError("chay tiep trong storage permission");
						initAfterPermission();
					} else {
						DriverUtils.logError("show popup grant location");
						ActivityCompat.requestPermissions(this, new String[]{
								android.Manifest.permission.ACCESS_COARSE_LOCATION,
								android.Manifest.permission.ACCESS_FINE_LOCATION
						}, 1);
					}
				} else {
                    // storage permission denied: tell the user and close the app
                    String message = getString(R.string.main_msg_not_permission);
                    MessageDialog dialogFragment = MessageDialog.newTextMessage(R.string.app_name, message);
                    // Dismissing the notice finishes the activity, so the app never runs setup
                    // without storage.
                    dialogFragment.setDismissListener(new MessageDialog.DismissListener() {
                        @Override public void onDismissed() {
                            finish();
                        }
                    });

                    dialogFragment.show(getSupportFragmentManager(), "dialogmsg");
				}

				break;
			}

			// Runs whatever the user answered. Without location, currentLatLng stays null and
			// detectCountryCode finds no country, and English is shown.
			case 1: {
				DriverUtils.logError("chay permission location");
				initAfterPermission();
				break;
			}
		}
	}

	/**
	 * Creates the "driverplus" folder in external storage that startCameraCapture also writes
	 * into, hides the action bar and starts the setup task. The cast requires the application
	 * object to be an AppData.
	 */
	private void initAfterPermission() {
		initLocationTracking();
		File f = new File(Environment.getExternalStorageDirectory() + File.separator + "driverplus" + File.separator);
        f.mkdirs();

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

		appData = (AppData) getApplicationContext();

		// onPreExecute shows a wait dialog, doInBackground opens the database and reads settings,
		// and onPostExecute builds all the views. Until onPostExecute runs, drawerLayout, the
		// drawer lists, the adapters and the topbar views are null, and vehicleDb stays null until
		// doInBackground runs.
		AsyncTask<Void, Void, Void> myTask = new AsyncTask<Void, Void, Void>() {
			private String languageSetting;
			private ProgressDialog progressDialog;

			@Override protected Void doInBackground(Void... params) {
				// The database is opened off the main thread and handed to AppData as its session.
				vehicleDb = new DriverDatabase(MainActivity.this);
				appData.setSession(vehicleDb);

                // vehicleCount holds the number of stored vehicles, and the click handlers treat
                // <= 0 as no vehicles. currentIndex holds the chosen vehicle id, persisted under
                // "idvec".
                appData.setVehicleCount(vehicleDb.countVehicles());

                String idVecStr = DriverUtils.getSetting(MainActivity.this, "idvec");
                // Integer.parseInt throws on any non-numeric value stored under "idvec".
                int idVec = Integer.parseInt(idVecStr);

                // A stored id above 0 is used as is. Otherwise a single stored vehicle is selected
                // and saved automatically; for example, one vehicle with id 7 gives currentIndex 7
                // and "idvec" "7". With zero or several vehicles, the current vehicle stays unset
                // and the launchers show a chooser.
                if(idVec > 0) {
                    appData.setCurrentIndex(idVec);
                } else {
                    List<Member> members = vehicleDb.getAllVehicles();
                    if(members.size() == 1) {
                        int id = members.get(0).getId();
                        appData.setCurrentIndex(id);
                        DriverUtils.saveSetting(MainActivity.this, "idvec", "" + id);
                    }
                }

                // "-1" or "0" means the language was never detected, so it is derived from the
                // current location. Once applyCountryLanguage or a language flag stores "1", later
                // starts read the saved "language" instead, with "en" as the default.
                String isGetLang = DriverUtils.getSetting(MainActivity.this, "is_getlang");
                if (isGetLang.equals("-1") || isGetLang.equals("0")) {
                    // Detection runs in doInBackground because it may do network I/O through
                    // Geocoder and HttpURLConnection, which Android forbids on the main thread.
                    languageSetting = detectCountryCode();
                } else {
                    languageSetting = DriverUtils.getSettingWithDefault(MainActivity.this, "language", "en");
                }

				return null;
			}

			@Override protected void onPostExecute(Void unused) {
				super.onPostExecute(unused);
				// The dialog is cancelable, so the user may already have dismissed it.
				if(progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

                // -1 in "un_distance" or "un_petrol" means unset and selects unit 1. A distance
                // unit of 2 shows miles in the topbar; anything else shows km.
                int primaryUnit = Integer.parseInt(DriverUtils.getSetting(MainActivity.this, "un_distance"));
                if(primaryUnit == -1) {
                    primaryUnit = 1;
                }
                appData.setDistanceUnit(primaryUnit);
                int volumeUnit = Integer.parseInt(DriverUtils.getSetting(MainActivity.this, "un_petrol"));
                if(volumeUnit == -1) {
                    volumeUnit = 1;
                }
				appData.setVolumeUnit(volumeUnit);

				drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
				leftDrawerList = (ListView) findViewById(R.id.left_drawer);
				rightDrawerList = (ListView)findViewById(R.id.right_drawer);

				leftDrawerList.setOnItemClickListener(leftItemClick);
				rightDrawerList.setOnItemClickListener(rightItemClick);

				displayMetrics = DriverUtils.getDisplayMetrics(MainActivity.this);
				// Each drawer is 80 percent of the screen width in pixels; for example, a 1080 px
				// screen gives 864 px. onConfigurationChanged recomputes it.
				leftDrawerList.getLayoutParams().width = displayMetrics.widthPixels*80 / 100;
				rightDrawerList.getLayoutParams().width = displayMetrics.widthPixels*80 / 100;

				leftDrawerList.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);

                // The two-argument getColor with a theme exists only from API 23, so older devices
                // use the one-argument form.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    drawerLayout.setScrimColor(getResources().getColor(R.color.color_black_tran30));
                } else {
                    drawerLayout.setScrimColor(getResources().getColor(R.color.color_black_tran30, MainActivity.this.getTheme()));
                }


                FragmentManager fragmentManager = getSupportFragmentManager();

                // A restored previousPos of 2 reopens the overview with the same "detail" back
                // stack entry as openDetailScreen, so onBackPressed treats it the same way.
                if(previousPos == 2) {
					OverviewFragment overviewFragment = OverviewFragment.newInstance();
                    fragmentManager.beginTransaction().replace(R.id.content_frame, overviewFragment).addToBackStack("detail").commit();
                    currentScreen = 2;
				} else {
					VehicleListFragment profileFragment = VehicleListFragment.newInstance();
					fragmentManager.beginTransaction().replace(R.id.content_frame, profileFragment).commit();
					currentScreen = 1;
				}


                bindTopbarViews();
                drawerLayout.setDrawerListener(drawerListener);

                // The header item (type 2, empty text) takes index 0, so array entry i becomes row
                // i + 1. runLeftAction's cases 1 to 11 depend on this order; for example,
                // arr_menu_left[0] is row 1 and opens the home screen.
                leftMenuItems = new ArrayList<>();
                leftMenuItems.add(new MenuItem2("", 2));
                String[] temp = MainActivity.this.getResources().getStringArray(R.array.arr_menu_left);
				for(int i=0; i < temp.length; i++) {
					MenuItem2 item = new MenuItem2(temp[i], 1);
					leftMenuItems.add(item);
				}

				leftMenuAdapter = new LeftMenuAdapter(MainActivity.this, leftMenuItems);
				leftDrawerList.setAdapter(leftMenuAdapter);
				leftDrawerList.setItemChecked(1,true);

				// Right items are added without a header, so array index i is position i, matching
				// runRightAction's cases 0 to 8.
				rightMenuItems = new ArrayList<>();
				temp = MainActivity.this.getResources().getStringArray(R.array.arr_menu_right);
				for(int i=0; i < temp.length; i++) {
					MenuItem2 item = new MenuItem2(temp[i], 1);
					rightMenuItems.add(item);
				}

				rightMenuAdapter = new RightMenuAdapter(MainActivity.this, rightMenuItems);
                rightDrawerList.setAdapter(rightMenuAdapter);

				DriverUtils.scheduleDailyAlarm(MainActivity.this);

				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
					}
				}, 5000);


                DriverUtils.logDebug("++++++++++****+*+*+*+*+*+*+*+*+*+*+*+*+**+*+");
                // Starts the repeating location alarm, which onDestroy cancels through
                // stopLocationAlarm.
                startLocationAlarm();
                DriverUtils.logDebug("++++++++++****+*+*+*+*+*+*+*+*+*+*+*+*+**+*+");

				// Must follow the adapter and topbar setup above, because it ends in refreshMenus,
				// which uses all of them. languageSetting is either a detected country code
				// (possibly null) or the saved language.
				applyCountryLanguage(languageSetting);

                String kmValue;
				// label_topbar_check_km is a format string whose placeholder receives the unit
				// name: the miles label for unit 2, otherwise "km".
				if(appData.getDistanceUnit() == 2) {
                    String message = getString(R.string.label_topbar_check_km);
                    String unitNme = getString(R.string.label_name_unit_distance_miles);
					kmValue = String.format(message, unitNme);
				} else {
                    String message = getString(R.string.label_topbar_check_km);
                    String unitName = "km";
                    kmValue = String.format(message, unitName);
				}

				if (topbarKmText != null) {
					topbarKmText.setText(kmValue);
				}

				DriverUtils.logError("Main Activity resume");
				leftMenuAdapter.notifyDataSetChanged();
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog = new ProgressDialog(MainActivity.this);
				progressDialog.setCancelable(true);
				progressDialog.setMessage(getString(R.string.msg_wait));
				progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				progressDialog.show();
			}
		};
		myTask.execute();
	}

	/**
	 * From the overview, going home pops the back stack through onBackPressed, which also resets
	 * the trackers. On the list, the list fragment is replaced with a fresh instance, without a
	 * back stack entry, so it reloads.
	 */
	private void openHomeScreen() {
		DriverUtils.logError("=====================================================================");
		DriverUtils.logError("PreviousPos[" + previousPos + "]");
		DriverUtils.logError("=====================================================================");
		if(currentScreen == 2) {
			onBackPressed();
		} else {
			mainFragmentManager.beginTransaction()
					.setCustomAnimations(R.anim.anim_fade_in, R.anim.anim_fade_out)
					.replace(R.id.content_frame, VehicleListFragment.newInstance())
					.commit();
			currentScreen = 1;
		}
	}

	/**
	 * Opens the overview only when vehicles exist and one is selected. With vehicles but no
	 * selection, it shows the chooser built with newInstance(true, 5).
	 */
	public void openDetailScreen(int activePos) {
		int vecCount = appData.getVehicleCount();

		if(vecCount > 0) {
			if(appData.getCurrentIndex() <= 0) {
                VehicleChooserDialog dialog = VehicleChooserDialog.newInstance(true, 5);
                dialog.show(getSupportFragmentManager(), "msgchoosevec");
				// The shown screen stays checked, so a second tap on the overview asks again.
				previousPos = currentScreen;
				leftDrawerList.setItemChecked(previousPos, true);
			} else {
                OverviewFragment overviewFragment = OverviewFragment.newInstance();
                // The "detail" entry lets Back return to the list, where onBackPressed resets
                // currentScreen and previousPos.
                mainFragmentManager.beginTransaction()
							   .setCustomAnimations(R.anim.anim_fade_in, R.anim.anim_fade_out)
							   .replace(R.id.content_frame, overviewFragment)
                        .addToBackStack("detail")
							   .commit();
                currentScreen = 2;
			}
		} else {
            MessageDialog.newResourceMessageNoClose(R.string.app_name, R.string.msg_notice_vehicle_empty).show(getSupportFragmentManager(), "msgnotice");
		}
	}

	/**
	 * Runs on the setup task's background thread. It tries the platform Geocoder for one address
	 * at the last fix and falls back to reverseGeocodeCountry when Geocoder is absent, throws,
	 * finds nothing or gives no country code.
	 */
	private String detectCountryCode() {
		try {
			if(DriverUtils.isNetworkConnected(this)) {
				// Until the first location fix arrives, currentLatLng is null and null is
				// returned.
				if(currentLatLng != null) {
					DriverUtils.logError("params[" + currentLatLng.latitude + "]");
                    LatLng latLng = new LatLng(currentLatLng.latitude, currentLatLng.longitude);
                    String countryCode = null;
                    if (Geocoder.isPresent()) {
                        try {
                            DriverUtils.logDebug("chay Geocoder ");
                            DriverUtils.logDebug("Start TaskCountries");
                            Geocoder geoCoder = new Geocoder(this, Locale.getDefault());
                            List<Address> addressList = null;
                            // This call can block on the network; any exception from it or from
                            // reading the list is swallowed, so the web fallback still runs.
                            addressList = geoCoder.getFromLocation(
                                    latLng.latitude, latLng.longitude, 1);

                            if (addressList.size() > 0) {

                                countryCode = addressList.get(0).getCountryCode();
                            }

                        } catch (Exception e) {
                        }
                    }
					if(countryCode != null) {
						return countryCode;
					} else {
						DriverUtils.logInfo("Geocoder faile");
                        return reverseGeocodeCountry(currentLatLng);
					}
				} else {
					DriverUtils.logError("location null");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			DriverUtils.logError("Catch Get country");
		}

		// Reached when offline, without a location, or after any exception: no country found.
		return null;
	}

	/*
	 * Lay quoc gia theo toa do
	 */
	private String reverseGeocodeCountry(LatLng latLng) {
        // Queries the Google Maps Geocoding web service at DriverUtils.googleApiUrl with English
        // results. It returns the short_name of the first address component whose types include
        // "country". For example, a component with short_name "VN" and types
        // ["country","political"] yields "VN". Any I/O or JSON failure returns null.
        String urlString = null;
        DriverUtils.logDebug("Chay google map url");

        urlString = DriverUtils.googleApiUrl + "/maps/api/geocode/json?latlng="
                + latLng.latitude + "," + latLng.longitude + "&sensor=false&language=en";

		try {
			URL url = new URL(urlString);
            DriverUtils.logInfo(url.toString());
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// The connection waits at most 5 s to connect and 25 s per read; a timeout throws and
			// ends in the catch below, which returns null.
			connection.setReadTimeout(25000);
			connection.setConnectTimeout(5000);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("User-agent",
					"Mozilla/5.0 (Java) Gecko/20081007 java-geocoder");

            BufferedReader in = new BufferedReader(new InputStreamReader(
					connection.getInputStream()));
			// The whole body is collected before parsing, because JSONObject needs the complete
			// text.
			StringBuilder stringBuilder = new StringBuilder();

			String readLine = null;

			// Read response from Googlemaps
			while (((readLine = in.readLine()) != null)) {
				stringBuilder.append(readLine);
			}
			in.close();
			String end = stringBuilder.toString();
			DriverUtils.logError("json " + end);
			JSONObject obj = new JSONObject(stringBuilder.toString());
            JSONArray results = (JSONArray) obj.get("results");
			// Results are scanned in the service's order, and the first component tagged "country"
			// wins.
			for (int j = 0; j < results.length(); j++) {
				JSONObject resultObj = results.getJSONObject(j);
				if (resultObj.has("address_components")) {
					JSONArray subResults = resultObj.getJSONArray("address_components");
					for (int i = 0; i < subResults.length(); i++) {
						JSONObject subResultObj = subResults.getJSONObject(i);
						if (resultObj.has("types")) {
							JSONArray types = subResultObj.getJSONArray("types");
							String countryCode = null;
							for (int k = 0; k < types.length(); k++) {
								if ("country".equals(types.getString(k))) {
									// The null check keeps the first match if "country" appears
									// more than once in one types array.
									if (countryCode == null && subResultObj.has("short_name")) {
										countryCode = subResultObj.getString("short_name");
									}
								}
							}

							if (countryCode != null) {
								return countryCode;
							}
						}
					}
				}
			}

		} catch (final Exception e) {
			e.printStackTrace();
		}
		return null;
	}

    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		DriverUtils.logError("save instance");
		DriverUtils.logError("previsous Pos [" + previousPos + "]");
		outState.putInt("previousPos", previousPos);
		outState.putInt("currentScreen", currentScreen);
        outState.putLong("idVec", pendingPhotoVecId);
		if(cameraFile != null) {
            outState.putString("mfiletemp", cameraFile.getAbsolutePath());
        }

    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		DriverUtils.applySavedLanguage(this);
		if(leftDrawerList != null && rightDrawerList != null) {
			displayMetrics = DriverUtils.getDisplayMetrics(this);
			rightDrawerList.getLayoutParams().width = displayMetrics.widthPixels*80 / 100;
			leftDrawerList.getLayoutParams().width = displayMetrics.widthPixels*80 / 100;
		}
	}

	/**
	 * Rebuilds both menus from resources so they show the strings of the language just applied,
	 * and resets the topbar labels. It needs the adapters and topbar views, so it can only run
	 * after the setup task's onPostExecute.
	 */
	public void refreshMenus() {

		leftMenuItems = new ArrayList<>();
		leftMenuItems.add(new MenuItem2("", 2));
		String[] temp = MainActivity.this.getResources().getStringArray(R.array.arr_menu_left);
		for (int i = 0; i < temp.length; i++) {
			MenuItem2 item = new MenuItem2(temp[i], 1);
			leftMenuItems.add(item);
		}

		leftMenuAdapter.setItems(leftMenuItems);
		leftMenuAdapter.notifyDataSetChanged();

		rightMenuItems = new ArrayList<>();
		temp = MainActivity.this.getResources().getStringArray(R.array.arr_menu_right);
		for (int i = 0; i < temp.length; i++) {
			MenuItem2 item = new MenuItem2(temp[i], 1);
			rightMenuItems.add(item);
		}

		rightMenuAdapter.setItems(rightMenuItems);
		rightMenuAdapter.notifyDataSetChanged();
		topbarKmText.setText(getString(R.string.label_topbar_check_km));
		topbarRouteText.setText(getString(R.string.label_topbar_oil));
		topbarPetrolText.setText(getString(R.string.label_topbar_petrol));

		String kmValue;
		// Same unit rule as at startup: unit 2 fills the label with the miles name, and any other
		// value uses "km".
		if(appData.getDistanceUnit() == 2) {
			String msg = getString(R.string.label_topbar_check_km);
			String unit = getString(R.string.label_name_unit_distance_miles);
			kmValue = String.format(msg, unit);
		} else {
			String msg = getString(R.string.label_topbar_check_km);
			String unit = "km";
			kmValue = String.format(msg, unit);
		}

		topbarKmText.setText(kmValue);
	}

	@Override
	protected void onResume() {
		super.onResume();
		String kmValue = "";
		if(appData != null) {
			if(appData.getDistanceUnit() == 2) {
				String message = getString(R.string.label_topbar_check_km);
				String unitName = getString(R.string.label_name_unit_distance_miles);
				kmValue = String.format(message, unitName);
			} else {
                String message = getString(R.string.label_topbar_check_km);
                String unitName = "km";
                kmValue = String.format(message, unitName);
			}
		}
		if(topbarKmText != null) {topbarKmText.setText(kmValue);

		}
		if(leftMenuAdapter != null) {
			leftMenuAdapter.notifyDataSetChanged();
		}
	}

	@Override protected void onStart() {
		super.onStart();
	}

	@Override protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		DriverUtils.logError("Main Pause");
	}

	/**
	 * Sets the three DriverUtils flags back to true for the next start and cancels the location
	 * alarm. Any exception from stopping is only printed, so destruction continues.
	 */
	@Override protected void onDestroy() {
		super.onDestroy();
		DriverUtils.logError("Main Activity Destroy");
		DriverUtils.promptLocationOnStart = true;
		DriverUtils.oilAlertPending = true;
		DriverUtils.partsAlertPending = true;

		String settings = DriverUtils.getSettingWithDefault(this, "language", "-1");
		DriverUtils.logError("Set lang show" + settings);
        try {
            stopLocationAlarm();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
	}

	/**
	 * Handles each request code in its own independent block, so one result can pass through
	 * several checks; the final else clears pendingPhotoVecId for any non-OK result.
	 */
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A vehicle-update result makes "vecid" from the "packageupdatevec" bundle the current
		// vehicle and saves it as "idvec", the key read at startup.
		if(requestCode == requestUpdateVec && resultCode == DriverUtils.resultUpdateVec) {
			if (data != null) {
				Bundle bundle = data.getBundleExtra("packageupdatevec");
				String vecName = bundle.getString("vecname");
                int idVec = bundle.getInt("vecid");
				appData.setCurrentIndex(idVec);
                DriverUtils.saveSetting(this, "idvec", "" + idVec);
				DriverUtils.logInfo("ActivityResult --> name = " + vecName + ", id  = " + idVec);
                leftMenuAdapter.notifyDataSetChanged();
			} else {
				DriverUtils.logInfo("Data null");
			}
		} else {
			DriverUtils.logInfo("Khong du dieu kien chon xe");
		}

		// After a vehicle deletion, the list is shown again so it reloads: from the overview by
		// popping back, otherwise by replacing the list fragment.
		if(requestCode == DriverUtils.requestDeleteVehicle) {
			if(data != null) {
				Bundle bundle = data.getBundleExtra("packageDelVec");


				if(bundle != null && bundle.getBoolean("key_del_vec") == true) {
                    if(currentScreen == 2) {
                        // back to the home screen so the vehicle list is refreshed
                        onBackPressed();
                    } else {
                        VehicleListFragment profileFragment = VehicleListFragment.newInstance();
                        mainFragmentManager.beginTransaction().setCustomAnimations(R.anim.anim_fade_in, R.anim.anim_fade_out)
                                .replace(R.id.content_frame, profileFragment).commit();
                        currentScreen = 1;
                    }

                    leftDrawerList.setItemChecked(1, true);

                    // After a deletion, the first remaining id becomes the current vehicle and is
                    // saved as "idvec". When none remain, the current index keeps its old value.
                    long[] listVec = vehicleDb.getVehicleIds();

                    if(listVec != null && listVec.length > 0) {
                        int currentVecId = (int) listVec[0];
                        appData.setCurrentIndex(currentVecId);
                        DriverUtils.saveSetting(this, "idvec", "" + currentVecId);
                    }

				}
			}

		}

		// Writes the avatar only when both a vehicle and a non-empty path are pending; either way,
		// the values are logged.
		if(requestCode == DriverUtils.requestTakePhoto && resultCode == RESULT_OK) {
            DriverUtils.logInfo("Activity result OK");
            DriverUtils.logError("Run ActivityResult after chup anh");
            if(pendingPhotoVecId > 0 && !currentPhotoPath.equalsIgnoreCase("")) {
                DriverUtils.logInfo("Have a picture ");
                DriverUtils.logError(currentPhotoPath);
                DriverUtils.logError("on activity result update");
                DriverUtils.logError("idvec = " + pendingPhotoVecId);
                DriverUtils.logError("mCurrentPath = " + currentPhotoPath);
                vehicleDb.updateVehicleAvatar(pendingPhotoVecId, currentPhotoPath);
                pendingPhotoVecId = -1;
                currentPhotoPath = "";
            } else {
                DriverUtils.logError("Khong du dieu kien");
                DriverUtils.logError("idVec " + pendingPhotoVecId);
                DriverUtils.logError("mCurrentPhotoPath " + currentPhotoPath);
            }
		}

		// Request 5 is the source chooser from startCameraCapture. Null data means a camera app
		// wrote to the output file. Data with no action means a gallery pick whose content URI is
		// in getData. Data with an action is also treated as camera.
		boolean fromCamera = true;
		if(resultCode == RESULT_OK) {
			if(requestCode == 5) {
				if(data == null) {
					DriverUtils.logError("Camera OK");
				} else {
					DriverUtils.logError("Data #null");
					String action = data.getAction();
					if(action == null) {
						DriverUtils.logError("camera not OK");
						fromCamera = false;
					} else {
						DriverUtils.logError("action[" + action +"]");
					}
				}

				if(fromCamera) {
					DriverUtils.logError("GET file from camera");
					cropCapturedImage();
				} else {
					DriverUtils.logError("Get file from Gallery");
					try {
						// After re-creation cameraFile is null, so it is rebuilt from the path
						// restored under "mfiletemp".
						if (cameraFile == null) {
							cameraFile = new File(tempFilePath);
						}
						// The picked image is copied into cameraFile so the cropper can work from
						// a file path; any failure is printed and no crop starts.
						InputStream inputStream = getContentResolver().openInputStream(data.getData());
						FileOutputStream fileOutputStream = new FileOutputStream(cameraFile);
						copyStream(inputStream, fileOutputStream);
						fileOutputStream.close();
						inputStream.close();

						cropSavedImage();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			} else if(requestCode == 3) {
				// Request 3 is the crop result. Without an "image-path" extra it returns early,
				// and pendingPhotoVecId keeps its value.
				String filePath = data.getStringExtra("image-path");
				if (filePath == null) {
					return;
				}

				currentPhotoPath = filePath;

				// The cropped path becomes the vehicle's avatar, then both pending values are
				// cleared so a later result cannot write to the same vehicle again.
				vehicleDb.updateVehicleAvatar(pendingPhotoVecId, currentPhotoPath);
				currentPhotoPath = "";
				pendingPhotoVecId = -1;

				if (cameraFile == null) {
					cameraFile = new File(tempFilePath);
				}

				// Decodes cameraFile and writes it back through DriverUtils.saveBitmap at the same
				// path; if the file cannot be decoded, nothing is written.
				Bitmap bitmap = BitmapFactory.decodeFile(cameraFile.getPath());
				if (bitmap == null)
					return;
				final String path = cameraFile.getAbsolutePath();
				DriverUtils.saveBitmap(path, bitmap);
				System.out.println("=============> size: " + bitmap.getRowBytes() * bitmap.getHeight());

			}
		} else {
			DriverUtils.logError("ActivityResult not OK");
			pendingPhotoVecId = -1;
		}
	}

	/**
	 * Starts the cropper on cameraFile with a 3:3 aspect and 300 x 300 output; its result comes
	 * back as request 3.
	 */
	private void cropSavedImage() {
		Intent intent = new Intent(this, CropImage.class);
		intent.putExtra("image-path", cameraFile.getPath());
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 3);
        intent.putExtra("aspectY", 3);
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		startActivityForResult(intent, 3);
	}

	/**
	 * Same crop request as cropSavedImage, but it first rebuilds cameraFile from tempFilePath when
	 * it is null; any exception is printed and no crop starts.
	 */
	private void cropCapturedImage() {
		Intent intent = new Intent(this, CropImage.class);
		try {
			if (cameraFile == null) {
                DriverUtils.logError("mFileCamera #null");
				cameraFile = new File(tempFilePath);
			} else {
                DriverUtils.logError("mFileCamera null");
            }

            intent.putExtra("image-path", cameraFile.getPath());
            intent.putExtra("scale", true);
            intent.putExtra("aspectX", 3);
            intent.putExtra("aspectY", 3);
            intent.putExtra("outputX", 300);
            intent.putExtra("outputY", 300);
            startActivityForResult(intent, 3);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Callback from SearchVehicleChooserDialog. nearbyMode, set by openDealerNearby (0) or openRepairNearby
	 * (1), picks the place type, and both pass the chosen id as "vecid".
	 */
	@Override public void onRowSelected(long id) {
		if(nearbyMode == 0) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(getString(R.string.msg_wait));
            progressDialog.show();
            Intent mapIntent = new Intent(this, ActivityMap.class);
            Bundle bundle = new Bundle();
            bundle.putString("nearby_type", DriverUtils.placeTypeCarDealer);
            bundle.putInt("googleormyserver", 2);
            bundle.putLong("vecid", id);
            mapIntent.putExtra("packagesearch", bundle);
            startActivity(mapIntent);
            progressDialog.dismiss();
		} else if(nearbyMode == 1) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(getString(R.string.msg_wait));
            progressDialog.show();
            Intent mapIntent = new Intent(this, ActivityMap.class);
            Bundle bundle = new Bundle();
            bundle.putString("nearby_type", DriverUtils.placeTypeCarRepair);
            bundle.putInt("googleormyserver", 2);
            bundle.putLong("vecid", id);
            mapIntent.putExtra("packagesearch", bundle);
            startActivity(mapIntent);
            progressDialog.dismiss();
		}
	}

	/**
	 * Stores the list for getDealCategories; nothing else in this class reads it.
	 */
	public void setDealCategories(List<DealCategory> dealCategories) {
		this.dealCategories = dealCategories;
	}

    /**
     * Needs vehicles, GPS and the network location provider, and a connection, in that order.
     * Unlike openDealerNearby, it does not check for a current vehicle. With exactly one stored
     * vehicle, that vehicle's id is sent directly; otherwise SearchVehicleChooserDialog picks one
     * and onRowSelected continues with nearbyMode 1.
     */
    private void openRepairNearby() {
        DriverUtils.logInfo("I'm click menu Repair");
        int vehicleCount = appData.getVehicleCount();
        if(vehicleCount <= 0) {
            MessageDialog.newResourceMessageNoClose(R.string.app_name, R.string.msg_notice_vehicle_empty).show(getSupportFragmentManager(), "msgnotice");
        } else {
            if(DriverUtils.isGpsEnabled(this) && DriverUtils.isNetworkProviderEnabled(this)) {
                if(DriverUtils.isNetworkConnected(this)) {
                    int vecCount = vehicleDb.countVehicles();
                    if (vecCount == 1) { // mac dinh chon xe dau tien
                        // The count is read from the database itself rather than from AppData, so
                        // a single vehicle is found even if the cached count is stale.
                        long ids[] = vehicleDb.getVehicleIds();
                        long idvec = ids[0];
                        Intent mapIntent = new Intent(this, ActivityMap.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("nearby_type", DriverUtils.placeTypeCarRepair);
                        bundle.putInt("googleormyserver", 2);
                        bundle.putLong("vecid", idvec);
                        mapIntent.putExtra("packagesearch", bundle);
                        ProgressDialog progressDialog = new ProgressDialog(this);
                        progressDialog.setCancelable(true);
                        progressDialog.setMessage(getString(R.string.msg_wait));
                        progressDialog.show();
                        // ActivityMap starts 300 ms after the wait dialog is shown; the dialog is
                        // dismissed only if the user has not already cancelled it.
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startActivity(mapIntent);
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }
                        }, 300);

                    } else {
                        nearbyMode = 1;
                        SearchVehicleChooserDialog dialog = SearchVehicleChooserDialog.newInstance();
                        dialog.setCallback(MainActivity.this);
                        dialog.show(getSupportFragmentManager(), "dialogchoosevectype");
                    }
                } else {
                    MessageDialog.newResourceMessageNoClose(R.string.app_name, R.string.msg_notice_internet).show(getSupportFragmentManager(), "msgnotice");
                }
            } else {
                DriverUtils.showLocationDialog(this);
            }
        }
    }

    /**
     * Same flow as openRepairNearby, with the dealer place type and nearbyMode 0. It also first
     * requires a current vehicle, otherwise it shows the chooser built with newInstance(true, 4).
     */
    private  void openDealerNearby() {
        DriverUtils.logInfo("I'm click menu Dealer");
        int vehicleCount = appData.getVehicleCount();
        if(vehicleCount <= 0) {
            MessageDialog.newResourceMessageNoClose(R.string.app_name, R.string.msg_notice_vehicle_empty).show(getSupportFragmentManager(), "msgnotice");
        } else {
            if(appData.getCurrentIndex() <= 0) {
                VehicleChooserDialog dialog = VehicleChooserDialog.newInstance(true, 4);
                dialog.show(getSupportFragmentManager(), "msgchoosevec");
            } else {
                if(DriverUtils.isGpsEnabled(this) && DriverUtils.isNetworkProviderEnabled(this)) {
                    if(DriverUtils.isNetworkConnected(this)) {
                        int vecCount = vehicleDb.countVehicles();
                        if(vecCount == 1) { // default first Vehicle
                            long ids[] = vehicleDb.getVehicleIds();
                            long idvec = ids[0];
                            Intent mapIntent = new Intent(this, ActivityMap.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("nearby_type", DriverUtils.placeTypeCarDealer);
                            bundle.putInt("googleormyserver", 2);
                            bundle.putLong("vecid", idvec);
                            mapIntent.putExtra("packagesearch", bundle);
                            ProgressDialog progressDialog = new ProgressDialog(this);
                            progressDialog.setCancelable(true);
                            progressDialog.setMessage(getString(R.string.msg_wait));
                            progressDialog.show();
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    startActivity(mapIntent);
                                    if(progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                }
                            }, 300);

                        } else {
                            nearbyMode = 0;
                            SearchVehicleChooserDialog dialog = SearchVehicleChooserDialog.newInstance();
                            dialog.setCallback(MainActivity.this);
                            dialog.show(getSupportFragmentManager(), "dialogchoosevectype");
                        }
                    } else {
                        MessageDialog.newResourceMessageNoClose(R.string.app_name, R.string.msg_notice_internet).show(getSupportFragmentManager(), "msgnotice");
                    }
                } else {
                    DriverUtils.showLocationDialog(this);
                }
            }
        }
    }

	/**
	 * Needs a connection. It runs DealCategoriesTask with "vi-VN" when the saved language is "vi",
	 * and "en-GB" for any other value; it does not change the saved language itself.
	 */
	private void changeLanguage() {
        if(DriverUtils.isNetworkConnected(this)) {
			String lastLang = DriverUtils.getSetting(this, "language");

			DriverUtils.logError("lang[" + lastLang + "]");
			if(lastLang.equals("vi")) {
				new DealCategoriesTask(this, getSupportFragmentManager()).execute("vi-VN");
			} else {
				new DealCategoriesTask(this, getSupportFragmentManager()).execute("en-GB");
			}
        } else {
            MessageDialog.newResourceMessageNoClose(R.string.app_name, R.string.msg_notice_internet).show(getSupportFragmentManager(), "msgnotice");
        }

	}

	/**
	 * Schedules the GetCurrentLocation service to start now and then about every 120000 ms (2
	 * minutes). The inexact repeat lets the system batch triggers, and RTC_WAKEUP lets them wake
	 * the device.
	 */
	private void startLocationAlarm() {
		DriverUtils.logError("Start AlrmManager Location ===============-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=");
		alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(MainActivity.this, GetCurrentLocation.class);
		// The PendingIntent is kept so that stopLocationAlarm can cancel exactly this alarm.
		locationIntent = PendingIntent.getService(MainActivity.this, 0, intent, 0);

		Calendar calendar = Calendar.getInstance();
		// Adding 0 seconds leaves the first trigger at the current time.
		calendar.add(Calendar.SECOND, 0);

		alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 120000L, locationIntent);
	}

	/**
	 * Does nothing until startLocationAlarm has run. It then cancels the alarm and stops the
	 * service in case it is running; exceptions are printed and swallowed.
	 */
	public void stopLocationAlarm() {

		try {
			if(alarmManager != null) {
				alarmManager.cancel(locationIntent);

				Intent intent = new Intent(MainActivity.this, GetCurrentLocation.class);
				stopService(intent);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Needs no vehicle. It checks the location providers and the connection, then opens
	 * ActivityMap with the gas-station place type and no "vecid".
	 */
	private void openPetrolNearby() {
		DriverUtils.logInfo("I'm click Menu Petrol");
        if(DriverUtils.isGpsEnabled(this) && DriverUtils.isNetworkProviderEnabled(this)) {
            if(DriverUtils.isNetworkConnected(this)) {
                Intent mapIntent = new Intent(this, ActivityMap.class);
                Bundle bundle = new Bundle();
                bundle.putString("nearby_type", DriverUtils.placeTypeGasStation);
                bundle.putInt("googleormyserver", 2);
                mapIntent.putExtra("packagesearch", bundle);
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setCancelable(true);
                progressDialog.setMessage(getString(R.string.msg_wait));
                progressDialog.show();
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(mapIntent);
                        if(progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                }, 300);
            } else {
                MessageDialog.newResourceMessageNoClose(R.string.app_name, R.string.msg_notice_internet).show(getSupportFragmentManager(), "msgnotice");
            }
        } else {
            DriverUtils.showLocationDialog(this);
        }
	}

	/**
	 * Same checks and delayed start as openPetrolNearby, with the ATM place type.
	 */
	private void openAtmNearby() {
		DriverUtils.logInfo("I'm click Menu ATM");
        if(DriverUtils.isGpsEnabled(this) && DriverUtils.isNetworkProviderEnabled(this)) {
            if(DriverUtils.isNetworkConnected(this)) {
                Intent mapIntent = new Intent(this, ActivityMap.class);
                Bundle bundle = new Bundle();
                bundle.putString("nearby_type", DriverUtils.placeTypeAtm);
                bundle.putInt("googleormyserver", 2);
                mapIntent.putExtra("packagesearch", bundle);
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setCancelable(true);
                progressDialog.setMessage(getString(R.string.msg_wait));
                progressDialog.show();
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(mapIntent);
                        if(progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                }, 300);
            } else {
                MessageDialog.newResourceMessageNoClose(R.string.app_name, R.string.msg_notice_internet).show(getSupportFragmentManager(), "msgnotice");
            }
        } else {
            DriverUtils.showLocationDialog(this);
        }
	}

	/**
	 * Same provider and connection checks, but ActivityMap starts without any search bundle.
	 */
	private void openMapView() {
		if (DriverUtils.isGpsEnabled(this) && DriverUtils.isNetworkProviderEnabled(this)) {
			if(DriverUtils.isNetworkConnected(this)) {
                Intent mapIntent = new Intent(this, ActivityMap.class);
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setCancelable(true);
                progressDialog.setMessage(getString(R.string.msg_wait));
                progressDialog.show();
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(mapIntent);
                        if(progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                }, 300);
			} else {
                MessageDialog.newResourceMessageNoClose(R.string.app_name, R.string.msg_notice_internet).show(getSupportFragmentManager(), "msgnotice");
			}
		} else {
			DriverUtils.showLocationDialog(this);
		}
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1; for example, a 2500-byte image is written
	 * as 1024, 1024 and 452 bytes. It closes neither stream, so the caller must close both.
	 */
	public static void copyStream(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[1024];
		int bytesRead;
		while ((bytesRead = input.read(buffer)) != -1)
		{
			output.write(buffer, 0, bytesRead);
		}
	}

	public void setBusy(boolean busy) {
		this.busy = busy;
	}

    /**
     * The detected country code "VN" or the saved language "vi", case ignored, saves Vietnamese;
     * every other code, the saved "en" among them, saves "en".
     * "is_getlang" becomes "1" only for a non-null code, so a null result makes
     * initAfterPermission detect the country again on the next start.
     */
    private void applyCountryLanguage(String countryCode) {
        if(countryCode != null) {
            DriverUtils.logInfo("Result not null");
            DriverUtils.logInfo("Tim quoc gia theo ma " + countryCode);
            DriverUtils.saveSetting(this, "language", countryCode.equalsIgnoreCase("VN") || countryCode.equalsIgnoreCase("vi") ? "vi" : "en");
            DriverUtils.applySavedLanguage(this);
            refreshMenus();
            DriverUtils.saveSetting(MainActivity.this, "is_getlang", "1");
        } else {
            DriverUtils.logInfo("Result is null");
            DriverUtils.saveSetting(this, "language", "en");
            DriverUtils.applySavedLanguage(this);
            refreshMenus();
        }
    }

    /**
     * Opens or closes the drawer at the given gravity; drawerLayout is null until the setup task
     * finishes.
     */
    public void setDrawerOpen(boolean open, int gravity) {
        if(open) {
            drawerLayout.openDrawer(gravity);
        } else {
            drawerLayout.closeDrawer(gravity);
        }
    }

    /**
     * Lets callers move the row that leftItemClick and onBackPressed keep checked; it is usually
     * set together with setCurrentScreen.
     */
    public void setPreviousPos(int currentPos) {
        previousPos = currentPos;
    }

    /**
     * Records the vehicle, points cameraFile at the avatar file inside the "driverplus" folder,
     * and chooses the output URI by storage state. It then shows a chooser with a gallery picker
     * plus one explicit capture intent per camera app. The result comes back as request 5.
     */
    public void startCameraCapture(int vecId) {
		pendingPhotoVecId = vecId;

		String state = Environment.getExternalStorageState();
		String fileName = DriverUtils.buildAvatarName(vecId);
		File path = new File(Environment.getExternalStorageDirectory() + File.separator + "driverplus" + File.separator);
        path.mkdirs();
		cameraFile = new File(path, fileName);

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			outputUri = Uri.fromFile(cameraFile);
		} else {
			DriverUtils.logError("dung Utils uri conent");
			outputUri = InternalStorageContentProvider.CONTENT_URI;
		}

		final List<Intent> captureIntents = new ArrayList<Intent>();

		final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// One explicit intent is built per installed camera activity, each told to write to
		// outputUri.
		final List<ResolveInfo> listCam = getPackageManager().queryIntentActivities(captureIntent, 0);
		for (final ResolveInfo res : listCam) {
			final String packageName = res.activityInfo.packageName;
			final Intent intent = new Intent(captureIntent);
			intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
			intent.setPackage(packageName);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
			intent.putExtra("return-data", true);

			captureIntents.add(intent);
		}

		final Intent galleryIntent = new Intent();
		galleryIntent.setType("image/*");
		galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

		String startChooserLabel = getString(R.string.label_select_source);
		final Intent chooserIntent = Intent.createChooser(galleryIntent, startChooserLabel);


		// EXTRA_INITIAL_INTENTS adds the camera apps to the chooser alongside the gallery pickers.
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, captureIntents.toArray(new Parcelable[]{}));

		startActivityForResult(chooserIntent, 5);
    }

    /**
     * Must stay consistent with the fragment actually shown; onBackPressed and openHomeScreen
     * branch on it.
     */
    public void setCurrentScreen(int currentScreen) {
        this.currentScreen = currentScreen;
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    public ListView getLeftDrawerList() {
        return leftDrawerList;
    }

    public int getPreviousPos() {
        return previousPos;
    }

    public FragmentManager getMainFragmentManager() {
        return mainFragmentManager;
    }

    /**
     * Null until the setup task's doInBackground has run.
     */
    public DriverDatabase getVehicleDb() {
        return vehicleDb;
    }

    public List<DealCategory> getDealCategories() {
        return dealCategories;
    }

    /**
     * Null until the first location fix arrives.
     */
    public LatLng getCurrentLatLng() {
        return currentLatLng;
    }

    public boolean isBusy() {
        return busy;
    }

    /**
     * Called from the exit confirmation shown by Back on the list or by the exit menu row.
     * Finishing leads to onDestroy, which stops the location alarm.
     */
    @Override
    public void onOkClick() {
        finish();
    }

    @Override
    public void onCancelClick() {
    }

    /**
     * Only the three shortcut buttons are switched; the drawer toggles stay enabled so an open
     * drawer can still be closed.
     */
    private void setTopbarEnabled(boolean enabled) {
        topbarPetrolButton.setEnabled(enabled);
        topbarRouteButton.setEnabled(enabled);
        topbarKmButton.setEnabled(enabled);
    }

    /**
     * Stores and persists the chosen vehicle under "idvec", the same key read at startup. It does
     * not open the screen that showed the chooser.
     */
    @Override public void onVehicleChosen(String vecName, int vecId) {
        appData.setCurrentIndex(vecId);
        DriverUtils.saveSetting(this, "idvec", "" + vecId);
    }

    /**
     * Rows are array index + 1 because of the header. Resetting to -1 afterwards means a later
     * close without a tap runs nothing.
     */
    private void runLeftAction() {
        switch (pendingLeftAction) {
            case 1:
                openHomeScreen();
                break;
            case 2:
                // Case 2 passes the row number through.
                openDetailScreen(pendingLeftAction);
                break;
            case 3:
                openMapView();
                break;
            case 4:
                openPetrolNearby();
                break;
            case 5:
                openAtmNearby();
                break;
            case 6:
                openRepairNearby();
                break;
            case 7:
                openDealerNearby();
                break;
            case 8:
                changeLanguage();
                break;
            case 9:
                openSettings();
                break;
            case 10:
                openAbout();
                break;
            case 11:
                confirmExit();
                break;
        }

        pendingLeftAction = -1;
    }

    /**
     * Positions equal array indexes, since this menu has no header. It resets to -1 the same way
     * as runLeftAction.
     */
    private void runRightAction() {
        switch (pendingRightAction) {
            case 0:
                openVehicleConfig();
                break;
            case 1:
                openFillPetrol();
                break;
            case 2:
                openOilScreen();
                break;
            case 3:
                openPartsScreen();
                break;
            case 4:
                openFillHistory();
                break;
            case 5:
                openOilHistory();
                break;
            case 6:
                openPartsHistory();
                break;
            case 7:
                openVehicleDelete();
                break;
            case 8:
                vehicleDb.printScheduleStates();
                break;
        }

        pendingRightAction = -1;
    }

    /**
     * Needs only some vehicle to exist; no current vehicle is required.
     */
    private void openVehicleConfig() {
        int vehicleCount = appData.getVehicleCount();
        if(vehicleCount > 0) {
            Intent intent = new Intent(this, ActivityVehicleConfig.class);
            startActivity(intent);
        } else {
            MessageDialog.newResourceMessageNoClose(R.string.app_name, R.string.msg_notice_vehicle_empty).show(getSupportFragmentManager(), "msgnotice");
        }
    }

    /**
     * Same gate as petrolClick in the topbar.
     */
    private void openFillPetrol() {
        int vehicleCount = appData.getVehicleCount();
        if(vehicleCount <= 0) {
            MessageDialog.newResourceMessageNoClose(R.string.app_name, R.string.msg_notice_vehicle_empty).show(getSupportFragmentManager(), "msgnotice");
        } else if(appData.getCurrentIndex() <= 0) {
            VehicleChooserDialog dialog = VehicleChooserDialog.newInstance();
            dialog.setListener(this);
            dialog.show(getSupportFragmentManager(), "dialogchoosevec");
        } else {
            DriverUtils.logInfo("I'm click Petrol");
            Intent intent = new Intent(this, ActivityFillPetrol.class);
            startActivity(intent);
        }
    }

    private void openOilScreen() {
        DriverUtils.logInfo("I'm click Rout");
        int vehicleCount = appData.getVehicleCount();
        if(vehicleCount <= 0) {
            MessageDialog.newResourceMessageNoClose(R.string.app_name, R.string.msg_notice_vehicle_empty).show(getSupportFragmentManager(), "msgnotice");
        } else {
            if(appData.getCurrentIndex() <= 0) {
                VehicleChooserDialog dialog = VehicleChooserDialog.newInstance();
                dialog.setListener(this);
                dialog.show(getSupportFragmentManager(), "dialogchoosevec");
            } else {
                Intent intent = new Intent(this, ActivityOil.class);
                startActivity(intent);
            }
        }
    }

    private void openPartsScreen() {
        int vehicleCount = appData.getVehicleCount();
        if(vehicleCount <= 0) {
            MessageDialog.newResourceMessageNoClose(R.string.app_name, R.string.msg_notice_vehicle_empty).show(getSupportFragmentManager(), "msgnotice");
        } else {
            if(appData.getCurrentIndex() <= 0) {
                VehicleChooserDialog dialog = VehicleChooserDialog.newInstance();
                dialog.setListener(this);
                dialog.show(getSupportFragmentManager(), "dialogchoosevec");
            } else {
                Intent intent = new Intent(MainActivity.this, ActivityParts.class);
                startActivity(intent);
            }
        }
    }

    /**
     * The chooser is built with newInstance(true, 1) and no listener, as in the other history
     * launchers.
     */
    private void openFillHistory() {
        int vehicleCount = appData.getVehicleCount();
        if(vehicleCount <= 0) {
            MessageDialog.newResourceMessageNoClose(R.string.app_name, R.string.msg_notice_vehicle_empty).show(getSupportFragmentManager(), "msgnotice");
        } else {
            if(appData.getCurrentIndex() <= 0) {
                VehicleChooserDialog dialog = VehicleChooserDialog.newInstance(true, 1);
                dialog.show(getSupportFragmentManager(), "dialogchoosevec");
            } else {
                Intent intent = new Intent(this, ActivityHisFill.class);
                startActivity(intent);
            }
        }
    }

    private void openOilHistory() {
        int vehicleCount = appData.getVehicleCount();
        if(vehicleCount <= 0) {
            MessageDialog.newResourceMessageNoClose(R.string.app_name, R.string.msg_notice_vehicle_empty).show(getSupportFragmentManager(), "msgnotice");
        } else {
            if(appData.getCurrentIndex() <= 0) {
                VehicleChooserDialog dialog = VehicleChooserDialog.newInstance(true, 2);
                dialog.show(getSupportFragmentManager(), "dialogchoosevec");
            } else {
                Intent intent = new Intent(this, ActivityHisOil.class);
                startActivity(intent);
            }
        }
    }

    private void openPartsHistory() {
        int vehicleCount = appData.getVehicleCount();
        if(vehicleCount <= 0) {
            MessageDialog.newResourceMessageNoClose(R.string.app_name, R.string.msg_notice_vehicle_empty).show(getSupportFragmentManager(), "msgnotice");
        } else {
            if(appData.getCurrentIndex() <= 0) {
                VehicleChooserDialog dialog = VehicleChooserDialog.newInstance(true, 3);
                dialog.show(getSupportFragmentManager(), "dialogchoosevec");
            } else {
                Intent intent = new Intent(this, ActivityHisParts.class);
                startActivity(intent);
            }
        }
    }

    /**
     * Started for a result so that onActivityResult can reset the content frame and the current
     * vehicle after a deletion.
     */
    private void openVehicleDelete() {
        int vehicleCount = appData.getVehicleCount();
        if(vehicleCount > 0) {
            Intent intent = new Intent(this, ActivityVehicleDel.class);
            startActivityForResult(intent, DriverUtils.requestDeleteVehicle);
        } else {
            MessageDialog.newResourceMessageNoClose(R.string.app_name, R.string.msg_notice_vehicle_empty).show(getSupportFragmentManager(), "msgnotice");
        }
    }

    private void openSettings() {
        Intent intent = new Intent(this, ActivitySetting.class);
        startActivity(intent);
    }

    private void openAbout() {
        Intent intent = new Intent(this, ActivityAbout.class);
        startActivity(intent);
    }

    /**
     * Shows the same confirmation as Back on the list; OK reaches onOkClick, which finishes the
     * activity.
     */
    private void confirmExit() {
        ConfirmDialog confirmDialog = ConfirmDialog.newInstance(R.string.msg_exit, R.string.label_ok);
        confirmDialog.setCallback(this);
        confirmDialog.show(getSupportFragmentManager(), "dialogYesNo");
    }
}
