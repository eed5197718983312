/*
 * Drives the house ads from ads.lib against the local test server that AppRun starts. The tests
 * cover the small ad in ActivityAbout, the full-screen AdsActivity that MainActivity starts 5 s
 * after its list, ImageLoader on a download that breaks off, and MainActivity going on when no
 * other ad is added. Ad clicks are counted at the server, and each test compares the count before
 * and after a click. AppRun.waitFor is used wherever loading or reporting runs in the background.
 */
package dvms.driverplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ads.lib.AdLoader;
import ads.lib.AdsActivity;
import ads.lib.AdsSmall;
import ads.lib.FontLoader;
import ads.lib.ImageHolder;
import ads.lib.ImageLoader;
import ads.lib.ResIds;
import dvms.driverplus.database.DriverDatabase;
import dvms.driverplus.fragment.OverviewFragment;
import dvms.driverplus.util.DriverUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** House ads (ads.lib) from the stand-in ad server, and the AdMob stand-in's "no fill" paths. */
@RunWith(RobolectricTestRunner.class)
public class AdsJobsTest {

    @Test
    public void smallAdSlidesInOpensItsPageAndSlidesOut() throws Exception {
        // device() points HttpUtils.serverUrl at the server's /ads.php, so the ad is fetched from
        // it.
        AppRun.device();
        // Storage mounted as on a device: the ad image is cached under external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class).setup().get();
        AdsSmall ad = about.findViewById(R.id.ads_small);
        Button close = about.findViewById(R.id.ad_btn_close);
        // The close button shows only once the ad has loaded, so the test waits for it. waitFor
        // idles the looper and sleeps between checks for up to 15 s.
        AppRun.waitFor(() -> close.getVisibility() == View.VISIBLE);
        assertTrue(ad.getDrawable() != null && ad.getVisibility() == View.VISIBLE);
        // The one animation is the slide-in.
        assertEquals(1, shadowOf(ad).getAnimations().size());

        // Reads the server's count for ad 1 first, so the later wait checks for exactly one more
        // click.
        int clicks = AppRun.server().adClicks(1);
        ad.performClick();
        Intent browser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(AppRun.server().baseUrl() + "/ad/1", browser.getDataString());
        // The click is reported to the server in the background, hence the wait.
        AppRun.waitFor(() -> AppRun.server().adClicks(1) == clicks + 1);

        close.performClick();
        // Running the main looper clock on by 1 s lets the slide-out end and hide both views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, shadowOf(ad).getAnimations().size());
        assertTrue(ad.getVisibility() == View.GONE && close.getVisibility() == View.GONE);
    }

    @Test
    public void fullAdFiveSecondsAfterTheListOpensItsPages() throws Exception {
        MainActivity main = AppRun.startMain(true);
        // Drains the activities started while MainActivity came up, so the next started activity
        // checked is the ad.
        while (shadowOf(main).getNextStartedActivity() != null) {
        }
        // Moves the looper clock on 5 s, the point at which the list shows the full ad.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        AdsActivity ads = openFullAd(main);
        assertEquals(List.of("Parking Finder", "Find and book a parking place near you, in a few taps."),
                AppRun.texts(ads.findViewById(ResIds.ViewIds.rootView)).subList(0, 2));
        Button button = ads.findViewById(ResIds.ViewIds.download);
        assertEquals(ads.getString(ResIds.StringIds.tv_download), button.getText().toString());
        TextView content = ads.findViewById(ResIds.ViewIds.content);
        assertSame(FontLoader.getInstance(ads).typeface, content.getTypeface());
        assertNotSame(Typeface.DEFAULT, content.getTypeface());
        GradientDrawable panel = (GradientDrawable) ads.findViewById(ResIds.ViewIds.rootView).getBackground().getCurrent();
        assertEquals(0xFF3366CC, panel.getColor().getDefaultColor());

        // The app's store page: the store app, or without one the store's web page.
        int clicks = AppRun.server().adClicks(2);
        button.performClick();
        // With no activity check, the market: intent is recorded as started.
        assertEquals("market://details?id=vn.example.parkingfinder", shadowOf(ads).getNextStartedActivity().getDataString());
        // From here on, startActivity throws when no activity resolves the intent. The market:
        // intent then fails, and the web fallback goes through once a browser is registered for
        // http and https.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("web.browser", "web.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        web.addDataScheme("https");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(browser, web);
        button.performClick();
        assertEquals("http://play.google.com/store/apps/details?id=vn.example.parkingfinder",
                shadowOf(ads).getNextStartedActivity().getDataString());
        // Both clicks are reported, so the count rises by two.
        AppRun.waitFor(() -> AppRun.server().adClicks(2) == clicks + 2);
        ads.findViewById(ResIds.ViewIds.close).performClick();
        assertTrue(ads.isFinishing());

        // With that app installed the server's next full ad is a web page, opened in the browser.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "vn.example.parkingfinder";
        shadowOf(main.getPackageManager()).installPackage(installed);
        // Asks for another full ad directly, and openFullAd then picks up the AdsActivity that
        // MainActivity starts.
        new AdLoader(main, DriverUtils.getLocaleTag(), "Full").showAd(false);
        ads = openFullAd(main);
        // For a web-page ad, the button shows the "visit page" text instead of "download".
        assertEquals(ads.getString(ResIds.StringIds.tv_visitpage),
                ((Button) ads.findViewById(ResIds.ViewIds.download)).getText().toString());
        int webClicks = AppRun.server().adClicks(3);
        // Tapping the image opens the same page, which is the server base plus "/ad/3".
        ads.findViewById(ResIds.ViewIds.image).performClick();
        assertEquals(AppRun.server().baseUrl() + "/ad/3", shadowOf(ads).getNextStartedActivity().getDataString());
        AppRun.waitFor(() -> AppRun.server().adClicks(3) == webClicks + 1);

        // A secure web link is a web page too, not a package name.
        Intent secure = new Intent(ads.getIntent()).putExtra("data",
                new JSONObject(ads.getIntent().getStringExtra("data")).put("link", "https://carwash.example/book").toString());
        // Rebuilds AdsActivity from a copy of its intent whose "data" JSON has its "link" replaced
        // by an https URL.
        ads = Robolectric.buildActivity(AdsActivity.class, secure).setup().get();
        Button visit = ads.findViewById(ResIds.ViewIds.download);
        assertEquals(ads.getString(ResIds.StringIds.tv_visitpage), visit.getText().toString());
        visit.performClick();
        assertEquals("https://carwash.example/book", shadowOf(ads).getNextStartedActivity().getDataString());
    }

    @Test
    public void imageDownloadBrokenOffIsNeitherKeptNorCached() throws Exception {
        // The plain Activity serves only as the context for the loader and the views.
        Activity about = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> events = new ArrayList<>();
        ImageLoader loader = new ImageLoader(about);
        loader.setListener(new ImageLoader.ImageListener() {
            public void onSmallLoading(ImageHolder h) { events.add("loading"); }
            public void onSmallLoaded(ImageHolder h, Bitmap b) { events.add("loaded"); }
            public void onFullLoading(ImageHolder h) { }
            public void onFullLoaded(ImageHolder h, Bitmap b) { }
        });
        // Port 0 lets the system pick a free port for the image server.
        try (ServerSocket images = new ServerSocket(0)) {
            // The connection breaks off after the headers and a part of the image.
            Thread cut = new Thread(() -> {
                try (Socket s = images.accept()) {
                    s.getInputStream().read(new byte[512]);
                    // Promises 5000 bytes but sends only 10.
                    s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 5000\r\n\r\n0123456789".getBytes());
                    Thread.sleep(300);
                    // Linger 0 makes the close at the end of the try reset the connection rather
                    // than end it normally.
                    s.setSoLinger(true, 0);
                } catch (Exception ignored) {
                }
            });
            cut.start();
            String url = "http://127.0.0.1:" + images.getLocalPort() + "/ad.png";
            ImageHolder holder = new ImageHolder(new ImageView(about), new ProgressBar(about));
            loader.display(url, holder, "Small");
            cut.join();
            // The cached file is named by the URL-encoded URL under the cache directory.
            File part = new File(about.getCacheDir(), URLEncoder.encode(url, "utf-8"));
            AppRun.waitFor(() -> !part.exists());
            // The second display must go to the network again. The events are then just two
            // "loading" entries and never "loaded", since the broken download gave no image and no
            // cache.
            loader.display(url, holder, "Small");
            assertEquals(List.of("loading", "loading"), events);
        }
    }

    /**
     * Waits until MainActivity has started something, checks that it is AdsActivity, builds it
     * from that intent, and waits for its image to load.
     */
    private static AdsActivity openFullAd(MainActivity main) throws InterruptedException {
        AppRun.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AdsActivity.class.getName(), intent.getComponent().getClassName());
        AdsActivity ads = Robolectric.buildActivity(AdsActivity.class, intent).setup().get();
        ImageView image = ads.findViewById(ResIds.ViewIds.image);
        AppRun.waitFor(() -> image.getDrawable() != null);
        return ads;
    }

    @Test
    public void admobNoFillLetsTheListGoOn() throws Exception {
        // The stored vehicle gives the list the two rows that the waits below expect.
        new DriverDatabase(RuntimeEnvironment.getApplication()).insertVehicle(AppRun.vehicle("Wave Alpha", 0, 0));
        MainActivity main = AppRun.startMain(true);
        ViewGroup content = main.findViewById(android.R.id.content);
        int children = content.getChildCount();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // After 10 s the content view has the same children, so no ad view was added over the
        // screen.
        assertEquals(children, content.getChildCount());

        ListView list = main.findViewById(R.id.main_lv);
        AppRun.waitFor(() -> list.getChildCount() == 2);
        list.getChildAt(0).findViewById(R.id.item_vehicle_li_info).performClick();
        AppRun.idle();
        // The first row's info tap replaces the list with OverviewFragment in content_frame.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof OverviewFragment);

        main.onBackPressed();
        // Looked up again after going back, rather than reusing the earlier list.
        ListView back = main.findViewById(R.id.main_lv);
        AppRun.waitFor(() -> back.getChildCount() == 2);
        // Drains the earlier started activities, so the loop below sees only what the second tap
        // starts.
        while (shadowOf(main).getNextStartedActivity() != null) {
        }
        back.getChildAt(1).findViewById(R.id.item_vehicle_li_info).performClick();
        AppRun.idle();
        List<String> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            // Keeps every started component as text, so a failed assert prints them all.
            started.add(String.valueOf(i.getComponent()));
        }
        assertTrue(started.toString(), started.contains(new ComponentName(main, ActivityAddUpdateVehicle.class).toString()));
    }
}
