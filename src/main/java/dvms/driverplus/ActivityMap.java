/*
 * Runs the map screen: it shows the user's red marker, text and detail search results, nearby
 * category results and server deals as custom-icon markers, and opens details or draws a route
 * when markers are tapped. onCreate requests the map asynchronously and binds the
 * GetCurrentLocation service. onMapReady stores the map and registers this activity as its
 * listener, and onMapLoaded centres on the saved location and schedules a one-time load driven by
 * the launching intent's "packagesearch" bundle. Search intents restart loader 0 or 1, and
 * onLoadFinished routes the cursor by its column count into the marker builders. The map,
 * myMarker, the two marker lookup maps and currentLocation are shared by every handler, and
 * currentLocation is re-read from DriverUtils.getSavedLocation before nearly every use.
 */
package dvms.driverplus;

import ads.lib.AdsSmall;

import android.Manifest;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.CursorLoader;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;

import dvms.driverplus.avatar.AvatarLoader;
import dvms.driverplus.places.DealClickTask;
import dvms.driverplus.places.PlaceDetailTask;
import dvms.driverplus.places.NearbyPlacesTask;
import dvms.driverplus.places.RouteDrawer;
import dvms.driverplus.dialog.MessageDialog;
import dvms.driverplus.fragment.FragToolSearchOnMap;
import dvms.driverplus.model.DealCategory;
import dvms.driverplus.model.Deal;
import dvms.driverplus.searchview.PlaceProvider;
import dvms.driverplus.service.GetCurrentLocation;
import dvms.driverplus.util.AdHelper;
import dvms.driverplus.util.DriverUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Map screen that shows the user's marker, text and detail search results from PlaceProvider
 * through loaders, nearby category results, and server-supplied deal markers. Loader id 0 is
 * the text search and loader id 1 is the place detail query.
 */
public class ActivityMap extends AppCompatActivity implements OnMapReadyCallback,
        LocationListener, GoogleMap.InfoWindowAdapter, GoogleMap.OnMapClickListener,
        GoogleMap.OnMyLocationButtonClickListener, GoogleMap.OnMapLoadedCallback,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener, LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Created in onCreate. addPlaceMarker and setPlaces enable it and ask it to load avatars onto
     * their markers, and getAvatarLoader exposes it to other classes.
     */
    private AvatarLoader avatarLoader;
    /**
     * Both views are inflated on first use and then reused. markerView acts as a template that
     * each marker rewrites and then renders to a bitmap, so it always holds the content of the
     * last marker drawn; infoWindowView is refilled by getInfoWindow for each marker.
     */
    private View markerView, infoWindowView;
    /**
     * Looked up in onPostCreate, so it is still null during onCreate and initViews; every use of
     * it is in a callback or a delayed runnable.
     */
    private FragToolSearchOnMap toolFragment;
    private ImageView toolButton, closeAdButton;
    private FragmentManager fragmentManager;
    /**
     * Only stored and returned here through setDealCategories and getDealCategories.
     */
    private List<DealCategory> dealCategories;
    /**
     * Assigned only when initViews finds a network connection. onConfigurationChanged reads it
     * only after adLoaded is true, which its own listener sets.
     */
    private AdView adView;

    /**
     * Guard for scheduleInitialLoad: it is cleared before the delayed runnable is posted, so the
     * initial load runs at most once per activity instance even though onMapLoaded can fire more
     * than once.
     */
    private boolean pendingLoad = true;
    /**
     * Key is the string each added marker returns from getId(), and the value is the place id from
     * cursor column 4. It is cleared every time a new search result replaces the markers.
     */
    private HashMap<String, String> placeIdMarkers = new HashMap<>();
    /**
     * Same key as placeIdMarkers, but the value is the index into places, so onInfoWindowClick can
     * get back the Deal for a server marker.
     */
    private HashMap<String, Integer> serverMarkerIndexes = new HashMap<>();

    /**
     * The user's position marker. Whenever map.clear() removes every marker, the reference is set
     * to null so updateMyMarker builds a new one, and setPlaces replaces it directly.
     */
    private Marker myMarker;
    /**
     * Null until onMapReady; the helpers that draw markers or move the camera expect it to be set
     * already.
     */
    private GoogleMap map;
    /**
     * Supplied from outside through setPolyline; onMapClick tests taps against it.
     */
    private Polyline polyline;
    /**
     * Cache of the last saved location. Most methods overwrite it from
     * DriverUtils.getSavedLocation before reading it, rather than relying on the service callback.
     */
    private Location currentLocation;

    /**
     * Set when the service connects and reset to null when it disconnects; here it is used only to
     * register locationCallback.
     */
    private GetCurrentLocation locationService;
    private GetCurrentLocation.LocationCallback locationCallback = new GetCurrentLocation.LocationCallback() {
        // A null location is ignored. Otherwise the coordinates go into PlaceProvider's static
        // fields so later provider queries use them, and the user marker follows if it exists.
        @Override
        public void onLocation(Location location) {
            if (location != null) {
                // Appending "" turns the double into its decimal string, so a latitude of 10.5 is
                // stored as "10.5".
                PlaceProvider.latitude = location.getLatitude() + "";
                PlaceProvider.longitude = location.getLongitude() + "";
                if (myMarker != null) {
                    myMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
                }
            }
        }
    };
    /**
     * Bound in onCreate with BIND_AUTO_CREATE and unbound in onDestroy, so the service lives at
     * least as long as this screen.
     */
    private ServiceConnection locationConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            GetCurrentLocation.LocalBinder binder = (GetCurrentLocation.LocalBinder) service;
            locationService = binder.getService();
            DriverUtils.logError("da~ ket noi serviceCurrentLocation");
            // The callback can only be registered once the binder has returned the service
            // instance, so location updates start after the connection, not in onCreate.
            locationService.setLocationCallback(locationCallback);
            DriverUtils.logInfo("Connect to serviceCurrentLocation");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            locationService = null;
        }
    };

    /**
     * Writes the label and icon into the shared markerView and renders it with
     * DriverUtils.viewToBitmap. Because the view is reused, each call must set both the text and
     * the icon before rendering, or the previous marker's content would leak into this bitmap.
     */
    private Bitmap buildMarkerBitmap(String text, int logoid) {
        if (markerView == null)
            markerView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.map_custom_marker_layout, null);

        TextView tvinfo = (TextView) markerView.findViewById(R.id.custom_marker_tv_vehicle);
        ImageView tvimg = (ImageView) markerView.findViewById(R.id.custom_marker_tv_icon);

        tvinfo.setText(text);
        tvinfo.setShadowLayer(1.5f, 1f, 1f, getResources().getColor(R.color.color_bg_blue_lot));
        tvimg.setImageResource(logoid);

        return DriverUtils.viewToBitmap(this, markerView);
    }

    /**
     * Adds one place marker taken from the launch bundle, optionally with an avatar, and then
     * draws a route to it from the saved location. Recording the marker in lastRouteMarkerId stops
     * onMarkerClick from drawing the same route again when this marker is tapped.
     */
    private void addPlaceMarker(double lat, double lng, String title, String snippet, boolean hot, String linkAvata) {
        // Both coordinates must be non-zero: lat 0.0 with lng 106.0 is skipped, which also covers
        // a bundle without "lat" or "lng", because getDouble then returns 0.0.
        if (lat != 0 && lng != 0) {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(new LatLng(lat, lng));
            markerOptions.title(title);
            markerOptions.snippet(snippet);
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(buildMarkerBitmap(
                    title, hot ? R.drawable.ic_location_hot : R.drawable.ic_location_normal)));
            // This marker is not put into placeIdMarkers or serverMarkerIndexes.
            Marker marker = map.addMarker(markerOptions);

            // Show avatar
            if (linkAvata != null && !linkAvata.equals("")) {
                avatarLoader.setEnabled(true);
                avatarLoader.loadAvatar(linkAvata, marker, title);
            }

            // Vẽ route/đường đi ngay lập tức
            currentLocation = DriverUtils.getSavedLocation(this);
            if (currentLocation != null) {
                LatLng myLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                LatLng destLatLng = marker.getPosition();
                RouteDrawer drawer = new RouteDrawer(map, this);
                drawer.drawRoute(myLatLng, destLatLng);
                lastRouteMarkerId = marker.getId();
            }
        }
    }

    /**
     * A null cursor is ignored. An empty one shows a not-found dialog, and posting it through a
     * Handler defers showing it until the loader callback that delivered the cursor has returned.
     */
    private void handleSearchResult(final Cursor cursor) {
        if (cursor != null) {
            if (cursor.getCount() <= 0) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        MessageDialog
                                .newResourceMessageNoClose(R.string.app_name, R.string.msg_notice_placenotfound)
                                .show(getSupportFragmentManager(), "msgnotice");
                    }
                });
            } else {
                // The column count tells the two queries apart: 5 columns (title, snippet, lat,
                // lng, place id) come from the text search, and 6 columns add the detail data in
                // column 5. A cursor with any other column count is dropped without a message.
                if (cursor.getColumnCount() == 5) {
                    showPlaceMarkers(cursor);
                } else if (cursor.getColumnCount() == 6) {
                    showSinglePlace(cursor);
                }
            }
        }
    }

    /**
     * Jumps to the target without animation and resets the bearing to 0, so the map always ends up
     * north-up.
     */
    private void moveCamera(LatLng latlng, float zoom) {
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(latlng)
                .zoom(zoom)
                .bearing(0)
                .build();
        map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Nothing happens when the type is null or no location is saved. Dealer and repair are handed
     * to the tool fragment with nearby mode 0 or 1 and return without a search. ATM and gas
     * station pick their own marker icon, and other types keep the launcher icon.
     */
    private void loadNearbyCategory(String placeSearchType, long vehicleId) {
        if (placeSearchType != null) {
            // The location is read only once the type is known to be non-null, and a missing saved
            // location ends the method before any fragment buttons are touched.
            currentLocation = DriverUtils.getSavedLocation(this);
        } else {
            return;
        }
        if (currentLocation == null)
            return;

        // Types other than ATM and gas station keep the launcher icon for their nearby markers.
        int markerRid = R.drawable.ic_launcher;
        if (placeSearchType.equalsIgnoreCase(DriverUtils.placeTypeAtm)) {
            toolFragment.getAtmButton().setSelected(true);
            toolFragment.setSelectedView(toolFragment.getAtmButton());
            markerRid = R.drawable.ic_marker_atm;
        } else if (placeSearchType.equalsIgnoreCase(DriverUtils.placeTypeCarDealer)) {
            toolFragment.getDealerButton().setSelected(true);
            toolFragment.setSelectedView(toolFragment.getDealerButton());
            toolFragment.setNearbyMode(0);
            toolFragment.onItemSelected(vehicleId);
            return;
        } else if (placeSearchType.equalsIgnoreCase(DriverUtils.placeTypeGasStation)) {
            toolFragment.getPetrolButton().setSelected(true);
            toolFragment.setSelectedView(toolFragment.getPetrolButton());
            markerRid = R.drawable.ic_marker_gas_station;
        } else if (placeSearchType.equalsIgnoreCase(DriverUtils.placeTypeCarRepair)) {
            toolFragment.getRepairButton().setSelected(true);
            toolFragment.setSelectedView(toolFragment.getRepairButton());
            toolFragment.setNearbyMode(1);
            toolFragment.onItemSelected(vehicleId);
            return;
        }

        DriverUtils.logInfo("jsonData kaka[" + jsonData + "]");
        // jsonData restored from instance state is parsed again instead of fetched. Otherwise the
        // task gets type, latitude, longitude and DriverUtils.searchRadius, in that order.
        if (jsonData != null) {
            DriverUtils.logError("Run data ready");
            // Both constructors receive placeIdMarkers and the support fragment manager; only the
            // one given stored jsonData takes the extra true argument, and it receives the JSON
            // text as its single parameter.
            NearbyPlacesTask nearbyPlacesTask = new NearbyPlacesTask(this, map, markerRid, true, getSupportFragmentManager(), placeIdMarkers);
            nearbyPlacesTask.execute(new String[]{jsonData});
        } else {
            DriverUtils.logError("Get Data from internet");
            NearbyPlacesTask nearbyPlacesTask = new NearbyPlacesTask(this, map, markerRid, getSupportFragmentManager(), placeIdMarkers);
            // For example, a type T at latitude 10.77 and longitude 106.7 produces the parameters
            // {T, "10.77", "106.7", searchRadius as a string}.
            nearbyPlacesTask.execute(new String[]{placeSearchType, currentLocation.getLatitude() + "", currentLocation.getLongitude() + "", DriverUtils.searchRadius + ""});
        }
    }

    /**
     * Set from outside through setJsonData, saved in onSaveInstanceState and restored in onCreate.
     * Both search-result handlers clear it, so a later rotation does not replay a nearby result
     * that a text search has already replaced.
     */
    private String jsonData = null;

    /**
     * Replaces everything on the map with one marker per cursor row, then restores the user
     * marker. Columns 2 and 3 are parsed as doubles, so a non-numeric value would throw
     * NumberFormatException in the middle of the loop.
     */
    private void showPlaceMarkers(Cursor searchResults) {
        map.clear();
        // map.clear() has already removed the user marker, so the stale reference is dropped and
        // updateMyMarker creates a new one.
        myMarker = null;
        placeIdMarkers.clear();
        // Turns off single-result mode, so an info window click looks up the tapped marker's own
        // place id.
        singleResultMode = false;
        jsonData = null;

        // moveToNext moves off the position before the first row, so every row from the cursor's
        // current position is visited.
        while (searchResults.moveToNext()) {
            MarkerOptions markerOption = new MarkerOptions();
            LatLng position = new LatLng(Double.parseDouble(searchResults.getString(2)),
                    Double.parseDouble(searchResults.getString(3)));
            String title = searchResults.getString(0);
            String snippet = searchResults.getString(1);
            String placeId = searchResults.getString(4);

            if (markerView == null) {
                markerView = ((LayoutInflater) getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.map_custom_marker_layout, null);
            }

            TextView tvinfo = (TextView) markerView.findViewById(R.id.custom_marker_tv_vehicle);
            ImageView tvimg = (ImageView) markerView.findViewById(R.id.custom_marker_tv_icon);

            tvinfo.setText(title);
            tvinfo.setShadowLayer(1.5f, 1f, 1f, getResources().getColor(R.color.color_bg_blue_lot));
            tvimg.setImageResource(R.drawable.ic_location_normal);

            markerOption.position(position);
            markerOption.title(title);
            markerOption.snippet(snippet);
            markerOption.icon(BitmapDescriptorFactory.fromBitmap(DriverUtils.viewToBitmap(this, markerView)));
            Marker mr = map.addMarker(markerOption);
            // The marker's id is the key that onInfoWindowClick later matches against the tapped
            // marker.
            placeIdMarkers.put(mr.getId(), placeId);
        }
        updateMyMarker();
    }

    /**
     * This listener only opens the tool panel; the panel is closed by calling toggleTool(false).
     */
    private View.OnClickListener toolToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            toggleTool(true);
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * restartLoader drops any earlier loader 0, so repeating the same query still runs a fresh
     * search. The "query" key is what onCreateLoader reads.
     */
    private void startPlaceSearch(String query) {
        Bundle data = new Bundle();
        data.putString("query", query);
        getSupportLoaderManager().restartLoader(0, data, this);
    }

    /**
     * ACTION_SEARCH carries the typed text and starts the list search; ACTION_VIEW carries the
     * suggestion's EXTRA_DATA_KEY and starts the detail search. A null intent or action does
     * nothing, and this is called only from onNewIntent.
     */
    private void handleIntent(Intent intent) {
        if (intent == null || intent.getAction() == null)
            return;
        if (intent.getAction().equals(Intent.ACTION_SEARCH)) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            startPlaceSearch(query);
        } else if (intent.getAction().equals(Intent.ACTION_VIEW)) {
            startDetailSearch(intent.getStringExtra(SearchManager.EXTRA_DATA_KEY));
        }
    }

    /**
     * Column 5 of the last detail result; onInfoWindowClick sends it to PlaceDetailTask while
     * single-result mode is on.
     */
    private String detailData;

    /**
     * Shows only the first row of a detail result and centres on it. singleResultMode becomes
     * true, so any later info window click opens details from detailData rather than from a place
     * id.
     */
    private void showSinglePlace(Cursor searchResult) {
        map.clear();
        myMarker = null;
        placeIdMarkers.clear();
        singleResultMode = true;
        jsonData = null;

        if (searchResult.moveToNext()) {
            MarkerOptions markerOption = new MarkerOptions();
            LatLng position = new LatLng(Double.parseDouble(searchResult.getString(2)),
                    Double.parseDouble(searchResult.getString(3)));
            String title = searchResult.getString(0);
            String snippet = searchResult.getString(1);
            DriverUtils.logError("C.getString(5)-=-=-=-=- [" + searchResult.getString(5) + "]");
            String placeId = searchResult.getString(4);
            detailData = searchResult.getString(5);

            if (markerView == null)
                markerView = ((LayoutInflater) getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.map_custom_marker_layout, null);
            TextView tvinfo = (TextView) markerView.findViewById(R.id.custom_marker_tv_vehicle);
            ImageView tvimg = (ImageView) markerView.findViewById(R.id.custom_marker_tv_icon);
            tvinfo.setText(title);
            tvinfo.setShadowLayer(1.5f, 1f, 1f, getResources().getColor(R.color.color_bg_blue_lot));
            tvimg.setImageResource(R.drawable.ic_location_normal);

            markerOption.position(position);
            markerOption.title(title);
            markerOption.snippet(snippet);
            markerOption.icon(BitmapDescriptorFactory.fromBitmap(DriverUtils.viewToBitmap(this, markerView)));
            Marker mr = map.addMarker(markerOption);
            placeIdMarkers.put(mr.getId(), placeId);

            // Keeps the current zoom and only recentres; at zoom 12 the map stays at 12.
            moveCamera(mr.getPosition(), map.getCameraPosition().zoom);
        }
        updateMyMarker();
    }

    /**
     * Uses loader id 1 and the same "query" key as the text search, so onCreateLoader chooses
     * detailsUri by id alone.
     */
    private void startDetailSearch(String reference) {
        Bundle data = new Bundle();
        data.putString("query", reference);
        getSupportLoaderManager().restartLoader(1, data, this);
    }

    /**
     * Wires the tool toggle button, and only when a network is available sets up the banner ad,
     * its close button and the small ad view.
     */
    private void initViews() {
        toolButton = (ImageView) findViewById(R.id.map_show_tool);
        toolButton.setOnClickListener(toolToggleListener);
        if (DriverUtils.isNetworkConnected(this)) {
            adView = AdHelper.showBanner(ActivityMap.this);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    DriverUtils.logInfo("Load ads OK kekekekekekek");
                    // Read by onConfigurationChanged, which resets the map margin only after an ad
                    // has actually loaded.
                    adLoaded = true;
                    // Raising the map's bottom margin to the banner height keeps the banner from
                    // covering the map; the catch handles layout params that are not
                    // RelativeLayout params.
                    try {
                        ((RelativeLayout.LayoutParams) findViewById(R.id.map).getLayoutParams()).bottomMargin = adView.getMeasuredHeight();
                    } catch (Exception e) {
                        DriverUtils.logError("map khong marginbottom duoc");
                        e.printStackTrace();
                    }
                }
            });
            closeAdButton = (ImageView) findViewById(R.id.btn_close_adView);
            closeAdButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hides the banner and makes the close button invisible so it cannot be
                    // pressed again.
                    adView.setVisibility(View.GONE);
                    v.setVisibility(View.INVISIBLE);
                }
            });
            DriverUtils.showAdsWithButton(this, (AdsSmall) findViewById(R.id.ads_small),
                    (Button) findViewById(R.id.ad_btn_close));
        }
    }

    /**
     * Called from onMapReady once map is assigned. Without fine or coarse location permission it
     * returns before registering this activity as a listener, so none of the marker, info window,
     * click or map-loaded callbacks reach it.
     */
    private void setupGoogleMap() {
        DriverUtils.logInfo("RUN setup Google Map");
        if (map == null) {
            if (map != null) {
                if (android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.app.ActivityCompat
                                .checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                map.setMyLocationEnabled(true);
                map.getUiSettings().setMyLocationButtonEnabled(true);
                map.getUiSettings().setZoomControlsEnabled(true);

                map.setOnMyLocationButtonClickListener(this);
                map.setOnMapLoadedCallback(this);
                map.setOnMarkerClickListener(this); //click marker
                map.setOnMapClickListener(this); // click map
                map.setInfoWindowAdapter(this);
                map.setOnInfoWindowClickListener(this);
            } else {
                DriverUtils.logError("khong lay dc google map");
                return;
            }
        } else {
            DriverUtils.logInfo("load Google Map da~ co san~");
            DriverUtils.logInfo("Google Map khac null");
            if (android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.app.ActivityCompat
                            .checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // setMyLocationEnabled needs a location permission, which is why the checks above come
            // first.
            map.setMyLocationEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(true);
            map.getUiSettings().setZoomControlsEnabled(true);

            map.setOnMyLocationButtonClickListener(this);
            map.setOnMapLoadedCallback(this);
            map.setOnMarkerClickListener(this); //click marker
            map.setOnMapClickListener(this); // click map
            map.setInfoWindowAdapter(this);
            map.setOnInfoWindowClickListener(this);
        }
        // Only logs; it does not change any state.
        checkLocationSetup();
    }

    private boolean adLoaded = false;

    /**
     * Writes log lines only; a null currentLocation is reported, never fixed here.
     */
    private void checkLocationSetup() {
        DriverUtils.logInfo("Run setUpLocationClientIfNeeded");
        if (currentLocation == null) {
            DriverUtils.logInfo("mLocation het null");
        }
    }

    /**
     * Waits 3000 ms on the main thread, then needs both a network and a saved location.
     * "googleormyserver" 1 adds a single place marker with a route, 2 runs a nearby category
     * search, and a missing bundle or any other value adds nothing. In every case the tool buttons
     * are enabled at the end.
     */
    private void scheduleInitialLoad() {
        if (pendingLoad) {
            pendingLoad = false;
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    currentLocation = DriverUtils.getSavedLocation(ActivityMap.this);
                    if (DriverUtils.isNetworkConnected(ActivityMap.this) && currentLocation != null) {
                        Bundle bundle = getIntent().getBundleExtra("packagesearch");
                        // way stays 0 when the bundle is absent, so the bundle is read only in
                        // branches that a non-null bundle reached.
                        int way = 0;
                        if (bundle != null) {
                            way = bundle.getInt("googleormyserver");
                        }
                        if (way == 1) {
                            double latitude = bundle.getDouble("lat");
                            double longitude = bundle.getDouble("lng");
                            String nametitle = bundle.getString("title");
                            String snippet = bundle.getString("address");
                            boolean hot = bundle.getBoolean("hot");
                            String linkAvata = bundle.getString("avatar");
                            addPlaceMarker(latitude, longitude, nametitle, snippet, hot, linkAvata);
                        } else if (way == 2) {
                            String nearby_type = bundle.getString("nearby_type");
                            long vehicleId = bundle.getLong("vecid");

                            loadNearbyCategory(nearby_type, vehicleId);
                        }
                    }
                    // Runs even when no network or saved location was found, so the tool becomes
                    // usable either way.
                    toolFragment.setButtonsEnabled(true);
                }
            };
            handler.postDelayed(runnable, 3000L);
        }
    }

    /**
     * Covers three cases: a visible marker moves to the saved location if there is one, a hidden
     * marker is only made visible where it stands, and a missing marker is created in red at the
     * saved location if one exists.
     */
    private void updateMyMarker() {
        currentLocation = DriverUtils.getSavedLocation(this);

        if (myMarker != null) {
            if (myMarker.isVisible()) {
                if (currentLocation != null)
                    myMarker.setPosition(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
            } else {
                myMarker.setVisible(true);
            }
        } else {
            if (currentLocation != null) {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
                markerOptions
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
                myMarker = map.addMarker(markerOptions);
            }
        }
    }

    /**
     * Places or moves the draggable red marker at the saved location and zooms to 12. Returning
     * true consumes the click, so the map's default jump to its my-location dot does not happen;
     * with no saved location it returns false and the default runs.
     */
    @Override
    public boolean onMyLocationButtonClick() {
        currentLocation = DriverUtils.getSavedLocation(this);
        if (currentLocation != null) {
            LatLng myLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            MarkerOptions markerOptions =
                    new MarkerOptions()
                            .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
                            .draggable(true)
                            .position(myLatLng);

            if (myMarker == null) {
                myMarker = map.addMarker(markerOptions);
            } else {
                myMarker.setPosition(myLatLng);
            }
            DriverUtils.logInfo("camera map load move");
            DriverUtils.logInfo("camera location client move");
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(myLatLng)
                    .zoom(12)
                    .bearing(0)
                    .build();
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            return true;
        }
        return false;
    }

    /**
     * Does the same marker and camera work as the my-location button, then schedules the initial
     * load. Without a saved location no load is scheduled and only the tool buttons are enabled.
     */
    @Override
    public void onMapLoaded() {
        currentLocation = DriverUtils.getSavedLocation(this);
        if (currentLocation != null) {
            LatLng myLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            MarkerOptions markerOptions =
                    new MarkerOptions()
                            .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
                            .draggable(true)
                            .position(myLatLng);

            if (myMarker == null) {
                myMarker = map.addMarker(markerOptions);
            } else {
                myMarker.setPosition(myLatLng);
            }
            DriverUtils.logInfo("camera map load move");
            DriverUtils.logInfo("camera location client move");
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(myLatLng)
                    .zoom(12)
                    .bearing(0)
                    .build();
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            scheduleInitialLoad();
        } else {
            toolFragment.setButtonsEnabled(true);
        }
    }

    /**
     * The map arrives later through onMapReady, so nothing here touches map. The location service
     * is bound last, after jsonData has been restored from the saved state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DriverUtils.applySavedLanguage(this);
        setContentView(R.layout.map_layout_find);
        DriverUtils.setupActionBarResTitle(this, getSupportActionBar(), R.string.label_map);
        avatarLoader = new AvatarLoader(this);
        initViews();
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        if (savedInstanceState != null) {
            // The "jsondata" key matches onSaveInstanceState; loadNearbyCategory parses this
            // string again instead of fetching when it is non-null.
            jsonData = savedInstanceState.getString("jsondata");
        }
        bindService(new Intent(this, GetCurrentLocation.class), locationConnection, BIND_AUTO_CREATE);
    }

    /**
     * Connects the action bar SearchView to this activity's searchable configuration, so
     * submitting a query or picking a suggestion sends the search intents that handleIntent reads.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_search, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView =
                (SearchView) android.support.v4.view.MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Unbinds the connection bound in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(locationConnection);
    }

    /**
     * setIntent makes later getIntent() calls, such as the one in the delayed initial load, see
     * the newest intent instead of the one that started the activity.
     */
    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        setIntent(newIntent);
        handleIntent(newIntent);
    }

    /**
     * The home button closes the screen; the item is still passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs after onCreate, so the tool fragment is found only once the layout is in place.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        fragmentManager = getSupportFragmentManager();
        toolFragment =
                (FragToolSearchOnMap) fragmentManager.findFragmentById(R.id.map_tool_find);
    }

    /**
     * Only non-null jsonData is stored, so a restore without it leaves jsonData null and the
     * nearby task fetches again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (jsonData != null) {
            DriverUtils.logError("jsonData[" + jsonData + "]");
            outState.putString("jsondata", jsonData);
        }
    }

    /**
     * Only moves an existing user marker; unlike locationCallback it does not update
     * PlaceProvider's coordinates.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (myMarker != null) {
            myMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
        }
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loader 0 searches places by text, loader 1 loads the details of a chosen suggestion
        if (id == 0) {
            // The query goes in selectionArgs, with a null projection, selection and sort order;
            // PlaceProvider reads it from there.
            return new CursorLoader(getBaseContext(), PlaceProvider.searchUri, null, null, new String[]{args.getString("query")}, null);
        } else if (id == 1) {
            return new CursorLoader(getBaseContext(), PlaceProvider.detailsUri, null, null, new String[]{args.getString("query")}, null);
        }
        // Any other id gets no loader.
        return null;
    }

    /**
     * Nothing to release, because handleSearchResult reads the cursor completely inside
     * onLoadFinished.
     */
    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> e) {

    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> e, Cursor cursor) {
        handleSearchResult(cursor);
    }

    /**
     * Stores the map before setupGoogleMap runs, since setup and every later handler read the
     * field.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        setupGoogleMap();
    }

    /**
     * Only logs unless DriverUtils.locationEnabled is set and a polyline exists; a tap that
     * DriverUtils.isPointOnPolyline places on the line turns it green.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        String result = null;
        if (DriverUtils.locationEnabled) {
            if (polyline != null) {
                if (DriverUtils.isPointOnPolyline(map, polyline, latLng)) {
                    result = "Click on Plyline";
                    polyline.setColor(Color.GREEN);
                } else {
                    result = "Khoang cach khong hop le";
                }
            } else {
                result = "pol1 null chua set gia tri";
            }
        } else {
            result = "Khong chay Run polyline click";
        }
        DriverUtils.logInfo(result);
    }

    /**
     * Lets route-drawing code hand the drawn line back, so that onMapClick can test taps against
     * it.
     */
    public void setPolyline(Polyline polyline) {
        this.polyline = polyline;
    }

    /**
     * Lets a nearby task store its raw result, so that onSaveInstanceState can keep it across
     * recreation.
     */
    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    /**
     * Deals from the server; the indexes in serverMarkerIndexes point into this list.
     */
    private List<Deal> places = new ArrayList<>();

    /**
     * Indexes stored in serverMarkerIndexes point into this list, so the list must not change
     * without calling setPlaces again. The user marker is re-added at the saved location. A hot
     * value of "HOT" picks the hot icon, and both branches label with getTitle().
     */
    public void setPlaces(List<Deal> places) {
        this.places.clear();
        // The field now refers to the caller's own list object, so later changes the caller makes
        // show up here.
        this.places = places;

        // Clears every marker and route, and rebuilds serverMarkerIndexes from scratch for the new
        // list.
        map.clear();
        serverMarkerIndexes.clear();

        currentLocation = DriverUtils.getSavedLocation(this);
        if (currentLocation != null) {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
            markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)).draggable(true);
            myMarker = map.addMarker(markerOptions);
        }

        for (int i = 0; i < places.size(); i++) {
            Deal entry = places.get(i);
            MarkerOptions marker = new MarkerOptions();
            marker.position(new LatLng(entry.getLatitude(), entry.getLongitude()));

            String text;
            int logoid;
            if (entry.getHot().equals("HOT")) {
                text = entry.getTitle();
                logoid = R.drawable.ic_location_hot;
            } else {
                text = entry.getTitle();
                logoid = R.drawable.ic_location_normal;
            }
            marker.icon(BitmapDescriptorFactory.fromBitmap(buildMarkerBitmap(
                    text, logoid)));

            marker.title(entry.getTitle());
            marker.snippet(entry.getAddress());

            Marker mr = map.addMarker(marker);
            DriverUtils.logError("Update voi link avatar [" + entry.getAvatar() + "]");
            avatarLoader.setEnabled(true);
            // Unlike addPlaceMarker, an avatar is requested for every deal, whatever its link.
            avatarLoader.loadAvatar(entry.getAvatar(), mr, entry.getTitle());

            // Stores position i, so a tap on this marker resolves to places.get(i) in
            // onInfoWindowClick.
            serverMarkerIndexes.put(mr.getId(), i);
        }
    }

    /**
     * Returning a non-null view replaces the whole info window, so the map never asks
     * getInfoContents. A null snippet is first set to "", because concatenating null would print
     * "null"; snippet "abc" shows "abc", a newline, then the more-detail label.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        if (infoWindowView == null) {
            infoWindowView = getLayoutInflater().inflate(R.layout.map_custom_infowindow_layout, null);
        }
        TextView titles = (TextView) infoWindowView.findViewById(R.id.info_tv_name);
        TextView snippets = (TextView) infoWindowView.findViewById(R.id.info_tv_address);

        titles.setText(marker.getTitle());
        if (marker.getSnippet() == null) {
            marker.setSnippet("");
        }
        snippets.setText(marker.getSnippet() + "\n" + getString(R.string.label_moredetail));
        return infoWindowView;
    }

    /**
     * Not consulted while getInfoWindow returns a view.
     */
    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    public void setDealCategories(List<DealCategory> dealCategories) {
        this.dealCategories = dealCategories;
    }

    /**
     * Both directions use the same animation pair. Showing hides the toggle button before the
     * panel appears, and hiding shows the button again after the transaction is committed.
     */
    public void toggleTool(boolean visible) {
        if (visible) {
            toolButton.setVisibility(View.INVISIBLE);
            fragmentManager.beginTransaction().setCustomAnimations(R.anim.anim_top_in, R.anim.anim_top_out).show(toolFragment).commit();
        } else {
            fragmentManager.beginTransaction().setCustomAnimations(R.anim.anim_top_in, R.anim.anim_top_out).hide(toolFragment).commit();
            toolButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * In single-result mode any info window opens the detail screen from detailData. Otherwise the
     * tapped marker id is matched first in placeIdMarkers, which fetches details by place id, and
     * then in serverMarkerIndexes, which opens the deal screen.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        DriverUtils.logError("Click InfoWindow markerID[" + marker.getId() + "]");
        if (singleResultMode) {
            // The loop only confirms that placeIdMarkers is not empty: its body runs at most once
            // and ignores which marker was tapped. An empty map opens nothing.
            for (String key : placeIdMarkers.keySet()) {
                String placeId = placeIdMarkers.get(key);

                DriverUtils.logInfo("String tempo [" + placeId + "]");
                DriverUtils.logInfo("Json data info window click [" + detailData + "]");

                PlaceDetailTask detailTask = new PlaceDetailTask(ActivityMap.this, getSupportFragmentManager(), true);
                detailTask.setFromJson(true);
                detailTask.execute(new String[]{detailData});

                break;
            }
        } else {

            // Share details of single place
            if (placeIdMarkers.size() > 0) {
                DriverUtils.logError("listmarkerGoogle.size[" + placeIdMarkers.size() + "]");
                for (String key : placeIdMarkers.keySet()) {
                    DriverUtils.logError("key [" + key + "]");
                    DriverUtils.logInfo("marker ID [" + marker.getId() + "]");
                    // A key scan that matches the tapped marker's id; the first match starts one
                    // detail task, then the scan stops.
                    if (key.equals(marker.getId())) {
                        DriverUtils.logError("OK Getting detail");

                        String placeId = placeIdMarkers.get(key);
                        DriverUtils.logError("Place ID [" + placeId + "]");
                        new PlaceDetailTask(ActivityMap.this, getSupportFragmentManager(), true).execute(new String[]{placeId});
                        break;
                    }
                }
            } else {
                DriverUtils.logError("listmarker size [0]");
            }

            if (serverMarkerIndexes.size() > 0) {
                DriverUtils.logError("listmarkerServer.size[" + serverMarkerIndexes.size() + "]");
                for (String key : serverMarkerIndexes.keySet()) {
                    DriverUtils.logError("key [" + key + "]");
                    DriverUtils.logInfo("marker ID [" + marker.getId() + "]");
                    if (key.equals(marker.getId())) {
                        DriverUtils.logError("OK Getting detail");

                        // Unboxes the stored list index; it must still be valid for places, which
                        // only setPlaces keeps true.
                        int pos = serverMarkerIndexes.get(key);
                        DriverUtils.logError("pos Deal[" + pos + "]");
                        Deal item = places.get(pos);
                        // A server marker reports its deal by the deal id. It then opens the deal
                        // screen with the Deal under "categorydeal", and the true flag marks
                        // the map as origin.
                        new DealClickTask().execute(new String[]{item.getId() + ""});
                        Intent intent = new Intent(this, ActivityCategoryDetailDeal.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("categorydeal", item);
                        bundle.putBoolean("categorydeal_frommap_or_frommain", true);
                        intent.putExtra("packagecategorydeal", bundle);
                        startActivity(intent);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Starts as "", which is never a marker id, so the first tap on any marker draws a route.
     */
    private String lastRouteMarkerId = "";

    /**
     * Returning false lets the map do its default tap handling after a route is drawn from
     * myMarker's position. Tapping marker A draws a route; tapping A again draws nothing, and
     * tapping B draws a new one. With no user marker no route is drawn.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
    	/*
         * Load route when click to marker, easy to view and control location
		 */
        DriverUtils.logError("id marker [" + marker.getId() + "]");
        DriverUtils.logError("id mymarker [" + (myMarker != null ? myMarker.getId() : null) + "]");
        // The user's own marker, and markers whose getSnippet() equals compareSnippetMarker, get showInfoWindow() and
        // are consumed by returning true.
        if (myMarker != null && marker.getId().equals(myMarker.getId())) {
            myMarker.showInfoWindow();
            return true;
        }
        if (DriverUtils.compareSnippetMarker.equals(marker.getSnippet())) {
            marker.showInfoWindow();
            return true;
        }
        if (myMarker != null) {
            RouteDrawer drawer = new RouteDrawer(map, this);
            LatLng myLatLng = myMarker.getPosition();
            LatLng destLatLng = marker.getPosition();
            if (!marker.getId().equals(lastRouteMarkerId)) {
                drawer.drawRoute(myLatLng, destLatLng);
                lastRouteMarkerId = marker.getId();
            }
        }
        return false;
    }

    /**
     * Set true by showSinglePlace and false by showPlaceMarkers, and also settable from outside;
     * it decides which branch onInfoWindowClick takes.
     */
    private boolean singleResultMode = false;

    public void setSingleResultMode(boolean singleResultMode) {
        this.singleResultMode = singleResultMode;
    }

    public void setMyMarker(Marker myMarker) {
        this.myMarker = myMarker;
    }

    public AvatarLoader getAvatarLoader() {
        return avatarLoader;
    }

    public GoogleMap getMap() {
        return map;
    }

    public Polyline getPolyline() {
        return polyline;
    }

    /**
     * Runs only for configuration changes the activity is declared to handle itself. Once an ad
     * has loaded, landscape removes the map's bottom margin so the map fills the height, and
     * portrait restores it to the banner's measured height.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DriverUtils.applySavedLanguage(this);
        if (adLoaded) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                try {
                    ((RelativeLayout.LayoutParams) findViewById(R.id.map).getLayoutParams()).bottomMargin = 0;
                } catch (Exception e) {
                    DriverUtils.logError("map khong marginbottom duoc");
                    e.printStackTrace();
                }
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                try {
                    ((RelativeLayout.LayoutParams) findViewById(R.id.map).getLayoutParams()).bottomMargin =
                            adView.getMeasuredHeight();
                } catch (Exception e) {
                    DriverUtils.logError("map khong marginbottom duoc");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the live map rather than a copy, so callers that add entries change what
     * onInfoWindowClick matches.
     */
    public HashMap<String, String> getPlaceIdMarkers() {
        return placeIdMarkers;
    }

    public List<DealCategory> getDealCategories() {
        return dealCategories;
    }

    /**
     * Re-reads the saved location on each call and keeps it in currentLocation before returning
     * it.
     */
    public Location getCurrentLocation() {
        currentLocation = DriverUtils.getSavedLocation(this);
        return currentLocation;
    }
}
