/*
 * Drives the map screen end to end under Robolectric with native graphics. Each test reaches
 * ActivityMap either through MainActivity's left menu or by building it directly, then reads the
 * map fragment's view for markers, camera, route and dialogs. Markers are the tagged children of
 * that view, and their titles are their content descriptions, so titles() and marker() depend on
 * that layout. Screens are opened with open() or openMap(), which advance by later(3100); after
 * that the tool buttons are enabled. Searches reach the running map through
 * ActivityController.newIntent, and asynchronous results are polled with AppRun.waitFor.
 */
package dvms.driverplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static dvms.driverplus.AppRun.later;
import static dvms.driverplus.AppRun.marker;
import static dvms.driverplus.AppRun.pick;
import static dvms.driverplus.AppRun.saveFix;
import static dvms.driverplus.AppRun.settle;
import static dvms.driverplus.AppRun.started;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import dvms.driverplus.database.DriverDatabase;
import dvms.driverplus.model.Member;
import dvms.driverplus.places.PlaceDetailTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The map jobs (issue 10), run as a user would, against the stand-in server near Hoan Kiem lake. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapJobsTest {
    /**
     * Application context; showsIcon reads resources through it and vehicle() opens the database
     * with it.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Left-menu position 3 opens the plain map, which must centre on the saved fix at zoom 12 and
     * return there when My Location is tapped.
     */
    @Test
    public void mapFromTheMenuShowsTheUserAtTheSavedFix() throws Exception {
        MainActivity main = AppRun.startMain(true);
        ActivityMap map = open(leftMenu(main, 3));
        ViewGroup view = mapView(map);
        // The user's marker is the child tagged "m0". For a view 480 wide, its left and right
        // edges must average 240, and its bottom edge must sit at half the view's height.
        View me = view.findViewWithTag("m0");
        assertEquals(view.getWidth() / 2, (me.getLeft() + me.getRight()) / 2);
        assertEquals(view.getHeight() / 2, me.getBottom());
        assertEquals(12f, map.getMap().getCameraPosition().zoom, 0);

        // Moves the camera far away at zoom 5 so the button tap below has to bring it back;
        // without this move the assertions would pass even if the tap did nothing.
        map.getMap().moveCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition.Builder().target(new LatLng(10.77, 106.70)).zoom(5).build()));
        ArrayList<View> button = new ArrayList<>();
        // The button is found by content description, not by id; get(0) throws if no view carries
        // that description.
        view.findViewsWithText(button, "My Location", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        button.get(0).performClick();
        CameraPosition camera = map.getMap().getCameraPosition();
        assertEquals(AppRun.LAT, camera.target.latitude, 1e-9);
        assertEquals(AppRun.LNG, camera.target.longitude, 1e-9);
        assertEquals(12f, camera.zoom, 0);
    }

    @Test
    public void searchBoxSuggestsFindsPicksAndSaysNothingFound() throws Exception {
        ActivityController<ActivityMap> screen = openMap();
        ActivityMap map = screen.get();
        ViewGroup view = mapView(map);
        // Queries the suggestion provider through the content resolver, with the typed text as the
        // only selection argument. Row one carries the display text; row two carries the place id
        // in the intent-extra-data column, which the ACTION_VIEW intent sends back later.
        Cursor suggestions = map.getContentResolver().query(Uri.parse(
                "content://dvms.driverplus.searchview.PlaceProvider/" + SearchManager.SUGGEST_URI_PATH_QUERY),
                null, " ?", new String[]{"toyota ho"}, null);
        assertTrue(suggestions.moveToFirst());
        assertEquals("Gara Toyota Hoàn Kiếm, 9 Trần Hưng Đạo, Hoàn Kiếm, Hà Nội, Việt Nam",
                suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        assertTrue(suggestions.moveToNext());
        String placeId = suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA));
        assertEquals("hn-dl-1", placeId);

        // Before the map's first fix the search is not near the user (in a new process), after it it is.
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "petrol");
        // newIntent hands the search to the already running map, as the search box would.
        screen.newIntent(search);
        AppRun.waitFor(() -> titles(view).size() > 1);
        // Before a new fix there are two results; after later(15000) and saveFix the same query
        // also yields a third title, "null". That is String.valueOf of a tagged child with no
        // content description.
        assertEquals(Arrays.asList("Petrolimex Cửa hàng xăng dầu số 1", "Cây xăng Hàng Đậu"), titles(view).subList(0, 2));
        later(15000);
        saveFix();
        screen.newIntent(search);
        AppRun.waitFor(() -> titles(view).size() == 3);
        assertEquals(Arrays.asList("Petrolimex Cửa hàng xăng dầu số 1", "Cây xăng Hàng Đậu", "null"), titles(view));

        // Sends the suggestion's place id as EXTRA_DATA_KEY, as picking a suggestion does; the map
        // then shows that one place plus the untitled marker.
        screen.newIntent(new Intent(Intent.ACTION_VIEW).putExtra(SearchManager.EXTRA_DATA_KEY, placeId));
        AppRun.waitFor(() -> titles(view).size() == 2);
        assertEquals(Arrays.asList("Toyota Hoàn Kiếm Showroom", "null"), titles(view));

        screen.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "swimming pool"));
        // A query with no results must add a dialog fragment tagged "msgnotice" holding the
        // not-found message; it is polled because it appears only after the search completes.
        AppRun.waitFor(() -> map.getSupportFragmentManager().findFragmentByTag("msgnotice") != null);
        assertTrue(AppRun.texts(dialog(map, "msgnotice")).contains(map.getString(R.string.msg_notice_placenotfound)));
    }

    /**
     * Position 4 opens the map with gas stations after the user's marker; position 5 opens it with
     * ATMs.
     */
    @Test
    public void nearbyPetrolAndAtmShowTheirIcons() throws Exception {
        MainActivity main = AppRun.startMain(true);
        ActivityMap map = open(leftMenu(main, 4));
        ViewGroup view = mapView(map);
        AppRun.waitFor(() -> titles(view).size() > 1);
        assertEquals(Arrays.asList("You here", "Petrolimex Cửa hàng xăng dầu số 1", "Cây xăng Hàng Đậu"), titles(view));
        assertTrue(showsIcon(marker(view, "Cây xăng Hàng Đậu"), R.drawable.ic_marker_gas_station));

        // The ATM tool adds to the markers already shown rather than replacing them: 1 user marker
        // + 2 stations + 1 ATM = 4 titles.
        map.findViewById(R.id.tool_atm).performClick();
        AppRun.waitFor(() -> titles(view).toString().contains("ATM"));
        assertEquals(4, titles(view).size());
        assertTrue(showsIcon(marker(view, "ATM BIDV Tràng Tiền"), R.drawable.ic_marker_atm));

        map = open(leftMenu(main, 5));
        ViewGroup atms = mapView(map);
        AppRun.waitFor(() -> titles(atms).size() > 1);
        assertEquals(Arrays.asList("You here", "ATM Vietcombank Hàng Bài", "ATM Techcombank Hàng Gai", "ATM BIDV Tràng Tiền"),
                titles(atms));
        assertTrue(showsIcon(marker(atms, "ATM Vietcombank Hàng Bài"), R.drawable.ic_marker_atm));
    }

    @Test
    public void repairAndDealerSearchTheChosenVehicle() throws Exception {
        // Stores two vehicles, the first with type 1 and the second with type 0. Neither is
        // current yet.
        vehicle("Camry", "Toyota", 1);
        vehicle("Wave", "Honda", 0);
        MainActivity main = AppRun.startMain(true);
        // No current vehicle yet: the list's chooser first; it makes Camry the current one.
        assertEquals(null, leftMenu(main, 7));
        // Index 0 of the "msgchoosevec" list picks the first stored vehicle.
        pick(main, "msgchoosevec", 0);
        ActivityMap map = open(started(main));
        ViewGroup view = mapView(map);
        AppRun.waitFor(() -> titles(view).size() > 1);
        // The dealer search for the current vehicle shows one showroom after the user's marker.
        assertEquals(Arrays.asList("You here", "Toyota Hoàn Kiếm Showroom"), titles(view));
        assertTrue(showsIcon(marker(view, "Toyota Hoàn Kiếm Showroom"), R.drawable.ic_marker_dealer));

        // The repair tool first asks for a vehicle type. Picking index 1 must bring the repair
        // shop, and the showroom must be gone, so this search replaces the markers, unlike the ATM
        // tool.
        map.findViewById(R.id.tool_repair).performClick();
        pick(map, "dialogchoosevectype", 1);
        AppRun.waitFor(() -> titles(view).contains("Sửa xe máy Minh Long - Motorbike repair"));
        assertFalse(titles(view).contains("Toyota Hoàn Kiếm Showroom"));

        // With a current vehicle, the vehicle-type chooser.
        assertEquals(null, leftMenu(main, 7));
        // This time the menu opens the type chooser instead of the vehicle list; index 1 makes the
        // second title a motorbike dealer.
        pick(main, "dialogchoosevectype", 1);
        ViewGroup motorbikeDealers = mapView(open(started(main)));
        AppRun.waitFor(() -> titles(motorbikeDealers).size() > 1);
        assertEquals("Đại lý xe máy Honda Hoàng Việt - Motorbike shop", titles(motorbikeDealers).get(1));
    }

    @Test
    public void toolPanelHidesShowsAndWaitsForTheMap() throws Exception {
        // The activity is built without an intent, so only the tool panel's own behaviour is
        // tested.
        device();
        ActivityMap map = Robolectric.buildActivity(ActivityMap.class).setup().get();
        View panel = map.getSupportFragmentManager().findFragmentById(R.id.map_tool_find).getView();
        View show = map.findViewById(R.id.map_show_tool);
        // The tools start disabled; once later(3100) has run, all five are enabled. Any test that
        // taps a tool must advance this far first, as open() and openMap() do.
        assertFalse(map.findViewById(R.id.tool_petrol).isEnabled());
        later(3100);
        for (int id : new int[]{R.id.tool_atm, R.id.tool_petrol, R.id.tool_repair, R.id.tool_dealer, R.id.tool_hot_promotion}) {
            assertTrue(map.findViewById(id).isEnabled());
        }
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.INVISIBLE, show.getVisibility());

        // Each visibility change is checked only after later(500). While hidden, the panel is GONE
        // and the show button VISIBLE; while shown, the show button is INVISIBLE rather than GONE.
        map.findViewById(R.id.tool_img_hide).performClick();
        later(500);
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.VISIBLE, show.getVisibility());
        show.performClick();
        later(500);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.INVISIBLE, show.getVisibility());
    }

    @Test
    public void tappedPlaceGetsARouteThatTurnsGreenWhenTapped() throws Exception {
        ActivityMap map = petrolOnMap();
        ViewGroup view = mapView(map);
        // Tapping a place marker requests a route; the polyline is polled because it appears only
        // when the route arrives.
        marker(view, "Cây xăng Hàng Đậu").performClick();
        AppRun.waitFor(() -> map.getPolyline() != null);
        List<LatLng> route = map.getPolyline().getPoints();
        // The route must start at the saved fix and end at the tapped station, both within 1e-5
        // degrees.
        assertEquals(AppRun.LAT, route.get(0).latitude, 1e-5);
        assertEquals(AppRun.LNG, route.get(0).longitude, 1e-5);
        assertEquals(21.0420, route.get(route.size() - 1).latitude, 1e-5);
        assertEquals(105.8466, route.get(route.size() - 1).longitude, 1e-5);
        assertEquals(Color.argb(128, 0, 102, 176), map.getPolyline().getColor());

        // Only the camera target changes between the two taps on the map view. Away from the route
        // the line stays half-transparent blue; 0.0003 degrees of latitude from the second-to-last
        // route point, it turns green.
        map.getMap().moveCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition.Builder().target(new LatLng(21.02, 105.86)).zoom(15).build()));
        view.performClick();
        assertEquals(Color.argb(128, 0, 102, 176), map.getPolyline().getColor());
        LatLng onTheWay = route.get(route.size() - 2);
        map.getMap().moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                .target(new LatLng(onTheWay.latitude + 0.0003, onTheWay.longitude)).zoom(15).build()));
        view.performClick();
        assertEquals(Color.GREEN, map.getPolyline().getColor());
    }

    @Test
    public void infoWindowOpensTheDetailsAndGoToMapShowsTheRoute() throws Exception {
        ActivityMap map = petrolOnMap();
        ViewGroup view = mapView(map);
        marker(view, "Petrolimex Cửa hàng xăng dầu số 1").performClick();
        // After a marker tap, its info window is the map view's last child. It shows the title,
        // then the address and the more-detail label joined by a newline.
        View window = view.getChildAt(view.getChildCount() - 1);
        assertEquals(Arrays.asList("Petrolimex Cửa hàng xăng dầu số 1", "35 Lý Thường Kiệt, Hoàn Kiếm, Hà Nội, Việt Nam\n"
                + map.getString(R.string.label_moredetail)), AppRun.texts(window));
        window.performClick();
        // next() waits for the intent the window tap starts; the detail screen is then built from
        // it.
        ActivityPlaceDetail detail = Robolectric.buildActivity(ActivityPlaceDetail.class, next(map)).setup().get();
        List<String> shown = AppRun.texts(detail.findViewById(android.R.id.content));
        String base = AppRun.server().baseUrl();
        // Every expected line must appear among the detail screen's texts. The place URL is the
        // test server's base URL plus "/place/" and the place id.
        for (String line : new String[]{"Petrolimex Cửa hàng xăng dầu số 1", "35 Lý Thường Kiệt, Hoàn Kiếm",
                detail.getString(R.string.label_place_address) + " 35 Lý Thường Kiệt, Hoàn Kiếm, Hà Nội, Việt Nam",
                detail.getString(R.string.label_place_loc) + " (21.0247,105.8455)",
                detail.getString(R.string.label_place_phone) + " 024 3825 1234",
                detail.getString(R.string.label_place_international_phone) + " +84 24 3825 1234",
                detail.getString(R.string.label_place_website) + " http://petrolimex.example.vn",
                detail.getString(R.string.label_place_url) + " " + base + "/place/hn-gas-1"}) {
            assertTrue(line + " in " + shown, shown.contains(line));
        }
        // Details opened from an info window offer no go-to-map item; the rating must read 4.1
        // within 0.01.
        assertFalse(goToMap(detail).isVisible());
        assertEquals(4.1f, ((RatingBar) detail.findViewById(R.id.placedetail_rate)).getRating(), 0.01f);

        // From a list of places (PlaceAdapter) the details offer "go to map".
        new PlaceDetailTask(map, map.getSupportFragmentManager(), false).execute(new String[]{"hn-gas-2"});
        detail = Robolectric.buildActivity(ActivityPlaceDetail.class, next(map)).setup().get();
        assertTrue(goToMap(detail).isVisible());
        // While offline, go-to-map only shows the internet notice dialog; once online again, the
        // same item starts a map for that place.
        AppRun.online(false);
        shadowOf(detail).clickMenuItem(R.id.action_goto_map);
        AppRun.idle();
        assertTrue(AppRun.texts(dialog(detail, "msgnotice")).contains(detail.getString(R.string.msg_notice_internet)));
        AppRun.online(true);
        shadowOf(detail).clickMenuItem(R.id.action_goto_map);
        ActivityMap place = open(shadowOf(detail).getNextStartedActivity());
        ViewGroup placeView = mapView(place);
        AppRun.waitFor(() -> place.getPolyline() != null);
        // That map shows the untitled marker, then the station, and routes to the station's
        // latitude.
        assertEquals(Arrays.asList("null", "Cây xăng Hàng Đậu"), titles(placeView));
        List<LatLng> route = place.getPolyline().getPoints();
        assertEquals(21.0420, route.get(route.size() - 1).latitude, 1e-5);

        // The same place passed without an address: its marker still shows its window when tapped.
        Intent noAddress = place.getIntent();
        // The next map is opened from the same intent after the "address" key is removed from its
        // "packagesearch" bundle.
        noAddress.getBundleExtra("packagesearch").remove("address");
        ViewGroup bare = mapView(open(noAddress));
        marker(bare, "Cây xăng Hàng Đậu").performClick();
        assertEquals("Cây xăng Hàng Đậu", AppRun.texts(bare.getChildAt(bare.getChildCount() - 1)).get(0));
    }

    // ---- the user's device and taps

    /** The device, its location granted and a fix saved. */
    private void device() throws Exception {
        // Grants ACCESS_FINE_LOCATION to the application, then saves a fix.
        AppRun.device();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        saveFix();
    }

    /** The map opened as the search box's host. */
    private ActivityController<ActivityMap> openMap() throws Exception {
        device();
        // Built without an intent, as the host for search intents; later(3100) makes the tools
        // usable before the caller delivers searches.
        ActivityController<ActivityMap> screen = Robolectric.buildActivity(ActivityMap.class).setup();
        later(3100);
        return screen;
    }

    /** The map showing the search box's results for "petrol". */
    private ActivityMap petrolOnMap() throws Exception {
        ActivityController<ActivityMap> screen = openMap();
        // Polls for more than one title, so the returned map already shows the search results.
        screen.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "petrol"));
        AppRun.waitFor(() -> titles(mapView(screen.get())).size() > 1);
        return screen.get();
    }

    /**
     * Shared by every route into the map (menu, detail screen, saved intent), with the same
     * later(3100) as openMap.
     */
    private ActivityMap open(Intent intent) {
        ActivityMap map = Robolectric.buildActivity(ActivityMap.class, intent).setup().get();
        later(3100);
        return map;
    }

    /** Taps a left-menu item; the screen it starts, or null. */
    private Intent leftMenu(MainActivity main, int position) throws Exception {
        // Saves a fix so the map this tap opens has one. The empty loop drains activities started
        // earlier, so started(main) returns only what this tap starts, or null when the tap shows
        // a dialog instead.
        saveFix();
        while (shadowOf(main).getNextStartedActivity() != null) {
        }
        // The drawer is opened through its toggle before the item click, and settle runs after
        // each step.
        main.findViewById(R.id.topbar_toggle_left).performClick();
        settle(main);
        ListView menu = main.findViewById(R.id.left_drawer);
        menu.performItemClick(null, position, 0);
        settle(main);
        return started(main);
    }

    /**
     * Peeks while waiting, so the intent stays queued for started() to return.
     */
    private static Intent next(Activity activity) throws InterruptedException {
        AppRun.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return started(activity);
    }

    /**
     * Returns the decor view of the tagged dialog fragment's window so its texts can be read.
     * Callers wait or idle first, because a missing fragment fails here.
     */
    private static View dialog(FragmentActivity activity, String tag) {
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
    }

    /**
     * Runs the detail screen's onCreateOptionsMenu on a fresh RoboMenu, so the item's visibility
     * is whatever menu creation sets.
     */
    private static android.view.MenuItem goToMap(ActivityPlaceDetail detail) {
        RoboMenu menu = new RoboMenu(detail);
        detail.onCreateOptionsMenu(menu);
        return menu.findItem(R.id.action_goto_map);
    }

    /**
     * Stores a vehicle whose registration is "29A-" plus its name, with both dates set to now, and
     * returns what insertVehicle returns.
     */
    private long vehicle(String name, String make, int type) {
        Member vehicle = new Member();
        vehicle.setName(name);
        vehicle.setRegNumber("29A-" + name);
        vehicle.setManufacturer(make);
        vehicle.setType(type);
        vehicle.setDate(Calendar.getInstance());
        vehicle.setRemindDate(Calendar.getInstance());
        return new DriverDatabase(app).insertVehicle(vehicle);
    }

    // ---- what the map shows

    private static ViewGroup mapView(ActivityMap map) {
        // The map fragment's root view, which holds the markers and the info window as children.
        return (ViewGroup) map.getSupportFragmentManager().findFragmentById(R.id.map).getView();
    }

    /** The markers' titles, in the order they were added. */
    private static List<String> titles(ViewGroup map) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < map.getChildCount(); i++) {
            // Untagged children are skipped; a tagged child with no content description is listed
            // as "null".
            if (map.getChildAt(i).getTag() != null) {
                out.add(String.valueOf(map.getChildAt(i).getContentDescription()));
            }
        }
        return out;
    }

    /** Whether the marker's picture holds the icon's colour (the placeholder icons are one colour each). */
    private boolean showsIcon(ImageView marker, int icon) {
        // Takes the icon's colour at pixel (24, 24), then scans the whole row 24 pixels above the
        // marker bitmap's bottom. One matching pixel anywhere in that row is enough.
        int colour = BitmapFactory.decodeResource(app.getResources(), icon).getPixel(24, 24);
        Bitmap picture = ((BitmapDrawable) marker.getDrawable()).getBitmap();
        for (int x = 0; x < picture.getWidth(); x++) {
            if (picture.getPixel(x, picture.getHeight() - 24) == colour) {
                return true;
            }
        }
        return false;
    }
}
