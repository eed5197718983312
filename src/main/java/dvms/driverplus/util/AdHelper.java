/*
 * Shows Google Mobile Ads. showBanner inflates a layout holding an AdView and starts a load. Only
 * when the ad arrives does it attach that layout to the bottom of the activity's content view,
 * with a slide animation. showInterstitial builds a new publisher interstitial, shows it as soon
 * as it loads, and reports load, close or failure through AdCallback. Both methods are gated by
 * adsEnabled, which nothing in this class changes, so they always proceed.
 */
package dvms.driverplus.util;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

import dvms.driverplus.R;

public class AdHelper

{

    private static boolean adsEnabled = true;

    /**
     * Loads a banner ad and, once it has loaded, shows it at the bottom of the activity's content view.
     */
    public static AdView showBanner(Activity activity) {
        if (adsEnabled) {
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The layout is inflated with no parent, so nothing appears until onAdLoaded attaches
            // it with explicit layout params.
            final View adLayout = inflater.inflate(R.layout.layout_ads, null);
            final ViewGroup content = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
            AdView adView = (AdView) adLayout.findViewById(R.id.adView);

            // Requests from the listed test device IDs receive test ads instead of live ones.
            AdRequest adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").addTestDevice("DFA281081F0751236DF70E13F47F7422").build();
            adView.loadAd(adRequest);
            adView.setAdListener(new AdListener() {

                @Override
                public void onAdLoaded() {
                    // A reload while the banner is still attached removes it first, so it is
                    // re-added on top rather than added twice.
                    if (adLayout.getParent() != null) {
                        content.removeView(adLayout);
                    }
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.BOTTOM;
                    // Using the current child count as the index appends the banner as the last
                    // child, so it is drawn above the activity's existing content.
                    content.addView(adLayout, content.getChildCount(), params);
                    content.requestLayout();
                    content.invalidate();
                    Animation animation = AnimationUtils.loadAnimation(activity, R.anim.translate_ads_left_to_right);
                    adLayout.startAnimation(animation);
                    adLayout.invalidate();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();

                }

            });
            // Returns the banner's AdView to the caller. When ads are disabled the result is null,
            // so callers must check for it.
            return adView;
        }
        return null;
    }

    public static void showInterstitial(Context context, final AdCallback callback) {
        if (!adsEnabled)
            return;
        // A fresh interstitial is created and loaded on every call. Nothing is cached between
        // calls.
        final PublisherInterstitialAd interstitial = new PublisherInterstitialAd(context);
        interstitial.setAdUnitId(context.getString(R.string.idads_full));
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // The callback may be null, and every notification checks for that.
                if (callback != null)
                    callback.onClosed();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                // After a failed load the ad is never shown, so onLoaded and onClosed do not
                // follow.
                if (callback != null)
                    callback.onFailed();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // show is called before the callback's onLoaded, so the ad is already being
                // displayed when the caller hears of the load. onClosed follows later, when the
                // user dismisses it.
                interstitial.show();
                if (callback != null)
                    callback.onLoaded();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }
        });
        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().addTestDevice("1704C766F9DBAFA8068F5D706A5E0FB6").build();
        interstitial.loadAd(adRequest);
    }

    /**
     * onLoaded is followed by onClosed once the ad is dismissed. onFailed is the only notification
     * on a failed load.
     */
    public interface AdCallback {
        void onLoaded();

        void onClosed();

        void onFailed();
    }
}
