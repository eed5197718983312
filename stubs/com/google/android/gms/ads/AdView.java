package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the Mobile Ads SDK's AdView, a banner view usable in layouts. No ad service is
 * rebuilt: every load is answered "no fill", onAdFailedToLoad(ERROR_CODE_NO_FILL) posted to the
 * main thread for the listener the view has by then; the view stays empty.
 */
public class AdView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        handler.post(() -> {
            if (adListener != null) {
                adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    /** Nothing refreshes an empty banner, so there is nothing to pause. */
    public void pause() {
    }

    public void resume() {
    }

    /** Drops an answer not yet delivered. */
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
