/*
 * Robolectric tests of the hot-deal flows, using data from the server that AppRun.server()
 * returns. They cover the deal category chooser opened from the left drawer and from the map tool,
 * the deal list and place results, deal details with sharing, and deal markers on the map. Lists,
 * images, clicks and markers fill in asynchronously, so the tests poll with AppRun.waitFor instead
 * of idling once. The static helpers grab the chooser dialog's ListView, start whatever activity a
 * screen launched while skipping the delayed house ad, and search ImageView bitmaps for a colour.
 * dealClicks(2) is read before and after each open of deal 2 to check one more click was reported.
 */
package dvms.driverplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static dvms.driverplus.AppRun.later;
import static dvms.driverplus.AppRun.marker;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ads.lib.AdsActivity;
import dvms.driverplus.util.DriverUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

/** Hot deals (issue 11): from the left menu, the deal screen, and on the map. */
@RunWith(RobolectricTestRunner.class)
public class DealJobsTest {

    @Test
    public void hotDealsFromTheLeftMenu() throws Exception {
        MainActivity main = start();
        // The expected category names depend on the saved language setting.
        boolean vi = DriverUtils.getSetting(main, "language").equals("vi");
        ListView categories = chooser(() -> AppRun.menu(main, R.id.topbar_toggle_left, R.id.left_drawer, 8));
        assertEquals(vi ? Arrays.asList("Xăng dầu", "Chăm sóc xe", "Rửa xe") : Arrays.asList("Petrol", "Car care", "Car wash"),
                AppRun.texts(categories));

        // category 1: its two deals near the test position, each with its image
        tapRow(categories, 0);
        ListView deals = started(main, ActivityCategoryListDeal.class).findViewById(R.id.categorydetail_lv);
        // Waits until both deal rows exist and each row's image has loaded as a BitmapDrawable.
        AppRun.waitFor(() -> deals.getChildCount() == 2 && imageShown(deals, 0) && imageShown(deals, 1));
        // Printed only for the test log.
        System.out.println("Deals: " + AppRun.texts(deals));
        assertEquals(Arrays.asList("Tặng nước rửa kính", "Giảm 500đ mỗi lít RON 95"), AppRun.texts(deals));

        // category 3 has no deal there: the places found for its name, then one place's details
        tapRow(chooser(() -> AppRun.menu(main, R.id.topbar_toggle_left, R.id.left_drawer, 8)), 2);
        Activity found = started(main, ActivityCategoryListDeal.class);
        ListView places = found.findViewById(R.id.categorydetail_lv);
        AppRun.waitFor(() -> places.getChildCount() > 0 && imageShown(places, 0));
        List<String> names = AppRun.texts(places);
        System.out.println("Places for the category: " + names);
        places.getChildAt(0).findViewById(R.id.item_category_rela_info).performClick();
        Activity detail = started(found, ActivityPlaceDetail.class);
        // The detail screen must show the first place name from the list.
        assertTrue(AppRun.texts(detail.findViewById(android.R.id.content)).contains(names.get(0)));
    }

    @Test
    public void dealDetailsFromTheList() throws Exception {
        MainActivity main = start();
        tapRow(chooser(() -> AppRun.menu(main, R.id.topbar_toggle_left, R.id.left_drawer, 8)), 0);
        ActivityCategoryListDeal list = started(main, ActivityCategoryListDeal.class);
        ListView deals = list.findViewById(R.id.categorydetail_lv);
        AppRun.waitFor(() -> deals.getChildCount() == 2);
        // Read before the tap so the wait can demand exactly one more click.
        int clicks = AppRun.server().dealClicks(2);
        deals.getChildAt(0).findViewById(R.id.item_category_rela_info).performClick();
        ActivityCategoryDetailDeal detail = started(list, ActivityCategoryDetailDeal.class);
        AppRun.waitFor(() -> ((ImageView) detail.findViewById(R.id.item_deal_avatar)).getDrawable() instanceof BitmapDrawable
                && AppRun.server().dealClicks(2) == clicks + 1);
        List<String> shown = AppRun.texts(detail.findViewById(R.id.item_deal_scroll));
        System.out.println("Deal: " + shown);
        assertEquals(Arrays.asList("Tặng nước rửa kính", "Đổ đầy bình", "Đổ đầy bình từ 40 lít được tặng một chai nước rửa kính.",
                detail.getString(R.string.label_deal_contact) + ": Cây xăng Hàng Bạc",
                detail.getString(R.string.label_deal_address) + ": 60 Hàng Bạc, Hoàn Kiếm, Hà Nội",
                detail.getString(R.string.label_deal_phone) + ": 024 3826 4455"), shown.subList(0, 6));

        // The shared link is the server's base URL plus /deal/2.
        String link = AppRun.server().baseUrl() + "/deal/2";
        detail.findViewById(R.id.deal_share_sms).performClick();
        Intent sms = shadowOf(detail).getNextStartedActivity();
        assertEquals("smsto:", sms.getDataString());
        assertEquals("Tặng nước rửa kính\n" + link, sms.getStringExtra("sms_body"));
        detail.findViewById(R.id.deal_share_email).performClick();
        // The email intent is wrapped in a chooser, so the real one is read from EXTRA_INTENT.
        Intent mail = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getDataString().startsWith("mailto:?subject="));
        // Each web share opens ACTION_VIEW with a URL that contains the URI-encoded link.
        for (int button : new int[]{R.id.deal_share_facebook, R.id.deal_share_twitter, R.id.deal_share_googleplus}) {
            detail.findViewById(button).performClick();
            Intent web = shadowOf(detail).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, web.getAction());
            assertTrue(web.getDataString(), web.getDataString().contains(Uri.encode(link)));
        }
        // Opened without its deal, the screen shares nothing.
        ActivityCategoryDetailDeal none = Robolectric.buildActivity(ActivityCategoryDetailDeal.class).setup().get();
        // Built without an intent, this screen has no deal, so the share button starts nothing.
        none.findViewById(R.id.deal_share_facebook).performClick();
        assertEquals(null, shadowOf(none).getNextStartedActivity());

        // "go to map": the deal as a marker with the route to it
        shadowOf(detail).clickMenuItem(R.id.action_goto_map);
        // The map waits 3000 ms before starting; the test then waits for the route polyline and
        // the deal's marker.
        ActivityMap map = started(detail, ActivityMap.class);
        later(3000); // the map's delayed start
        AppRun.waitFor(() -> map.getPolyline() != null);
        assertTrue(marker((ViewGroup) map.getSupportFragmentManager().findFragmentById(R.id.map).getView(), "Tặng nước rửa kính") != null);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void hotDealsOnTheMap() throws Exception {
        // NATIVE graphics mode makes bitmaps hold real drawn pixels, which hasColour needs.
        MainActivity main = start();
        // Drawer item 3 opens the map.
        AppRun.menu(main, R.id.topbar_toggle_left, R.id.left_drawer, 3);
        ActivityMap map = started(main, ActivityMap.class);
        later(3000); // the tools wait for the map's delayed start
        View tool = map.findViewById(R.id.tool_hot_promotion);
        ViewGroup mapView = (ViewGroup) map.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // The deal tool is enabled once the map's delayed start has run.
        assertTrue(tool.isEnabled());

        // category 3 has no deal there: the places found for its name, with their icons
        tapRow(chooser(tool::performClick), 2);
        AppRun.waitFor(() -> marker(mapView, "Gara Toyota Hoàn Kiếm") != null && hasColour(marker(mapView, "Gara Toyota Hoàn Kiếm"), 0x6D4C41));

        // category 1: its deals as markers with their images, the hot one red, the other blue
        tapRow(chooser(tool::performClick), 0);
        AppRun.waitFor(() -> marker(mapView, "Giảm 500đ mỗi lít RON 95") != null
                && hasColour(marker(mapView, "Giảm 500đ mỗi lít RON 95"), 0xC62828)
                && hasColour(marker(mapView, "Tặng nước rửa kính"), 0x3949AB));
        // Switching to category 1 removes the place markers from category 3.
        assertEquals(null, marker(mapView, "Gara Toyota Hoàn Kiếm"));

        // a deal marker's info window opens its details (phone in its own field), the click reported
        int clicks = AppRun.server().dealClicks(2);
        marker(mapView, "Tặng nước rửa kính").performClick();
        // After the marker tap, the map view's last child is taken as the info window and tapped.
        mapView.getChildAt(mapView.getChildCount() - 1).performClick();
        ActivityCategoryDetailDeal detail = started(map, ActivityCategoryDetailDeal.class);
        assertEquals("Tặng nước rửa kính", ((TextView) detail.findViewById(R.id.item_deal_title)).getText().toString());
        assertEquals(detail.getString(R.string.label_deal_phone) + ": 024 3826 4455",
                ((TextView) detail.findViewById(R.id.item_deal_phone)).getText().toString());
        AppRun.waitFor(() -> AppRun.server().dealClicks(2) == clicks + 1);
    }

    /**
     * Scans every pixel and masks off alpha, so 0xFFC62828 & 0xffffff matches 0xC62828; the
     * drawable must be a BitmapDrawable.
     */
    static boolean hasColour(ImageView view, int rgb) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if ((bitmap.getPixel(x, y) & 0xffffff) == rgb) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs the tap that opens the deal category chooser and returns its list once shown. */
    static ListView chooser(Runnable tap) throws Exception {
        // Remembers the dialog shown before the tap so an older chooser isn't taken for the new
        // one.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        tap.run();
        ListView[] list = new ListView[1];
        AppRun.waitFor(() -> {
            android.app.Dialog shown = ShadowDialog.getLatestDialog();
            // Accepts the first ListView found depth-first in a new, showing dialog, but only once
            // it has child rows.
            list[0] = shown == before || !shown.isShowing() ? null : (ListView) find(shown.getWindow().getDecorView(), ListView.class);
            return list[0] != null && list[0].getChildCount() > 0;
        });
        return list[0];
    }

    /**
     * Starts the app to its vehicle list, then the location service that its alarm starts (and
     * ActivityMap binds), which saves a fix at the test position.
     */
    static MainActivity start() throws Exception {
        MainActivity main = AppRun.startMain(true);
        // Started activities are cleared before saving the fix at the test position.
        shadowOf(main).clearNextStartedActivities(); // the permission prompts
        AppRun.saveFix();
        return main;
    }

    static void tapRow(ListView list, int position) {
        // The row must already be laid out; getChildAt uses visible positions.
        list.performItemClick(list.getChildAt(position), position, 0);
    }

    /**
     * Waits for the activity started from `from` and starts it as Android would. The house ad that
     * the vehicle list opens after 5 s, whenever it comes, is closed.
     */
    static <T extends Activity> T started(Activity from, Class<T> cls) throws Exception {
        Intent[] next = new Intent[1];
        // Each poll consumes one started intent; ad intents are dropped and polling goes on until
        // a non-ad intent arrives.
        AppRun.waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null
                && !next[0].getComponent().getClassName().equals(AdsActivity.class.getName()));
        assertEquals(cls.getName(), next[0].getComponent().getClassName());
        // Started from the captured intent so its extras reach the new screen, then idled so its
        // posted work runs.
        T activity = Robolectric.buildActivity(cls, next[0]).setup().get();
        AppRun.idle();
        return activity;
    }

    static boolean imageShown(ListView list, int row) {
        ImageView image = list.getChildAt(row).findViewById(R.id.item_category_avatar);
        return image.getDrawable() instanceof BitmapDrawable;
    }

    /**
     * Depth-first search returning the first view of the class, or null if there is none.
     */
    static View find(View view, Class<?> cls) {
        if (cls.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
