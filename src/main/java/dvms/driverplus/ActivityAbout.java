/*
 * Shows the about screen and, when a network connection is present, a banner ad plus a small ad
 * with its own close button. onCreate applies the saved language before inflating the layout, then
 * initViews wires the ads. The banner's load result sets the scroll root's bottom padding.
 */
package dvms.driverplus;

import ads.lib.AdsSmall;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

import dvms.driverplus.util.AdHelper;
import dvms.driverplus.util.DriverUtils;

public class ActivityAbout extends AppCompatActivity {
    private AdView adView;
    private ScrollView mainRoot;
    private ImageView closeAdButton;
    private AdsSmall adsSmall;
    private Button adCloseButton;

    private void initViews() {
        this.mainRoot = (ScrollView) this.findViewById(R.id.main_root);
        // Without a network none of the ad views are looked up or wired, so adView, closeAdButton
        // and adsSmall stay null.
        if (DriverUtils.isNetworkConnected(this)) {
            this.adView = AdHelper.showBanner(this);
            this.adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    DriverUtils.logInfo("Load ads OK kekekekekekek");
                    // Bottom padding equal to the banner's measured height leaves room at the end
                    // of the scroll content matching the banner's height. The other three paddings
                    // are kept as they are.
                    ActivityAbout.this.mainRoot.setPadding(ActivityAbout.this.mainRoot.getPaddingLeft(), ActivityAbout.this.mainRoot.getPaddingTop(), ActivityAbout.this.mainRoot.getPaddingRight(), ActivityAbout.this.adView.getMeasuredHeight());
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    // A failed load drops the bottom padding to 0, so no gap is left for a banner
                    // that never appeared.
                    ActivityAbout.this.mainRoot.setPadding(ActivityAbout.this.mainRoot.getPaddingLeft(), ActivityAbout.this.mainRoot.getPaddingTop(), ActivityAbout.this.mainRoot.getPaddingRight(), 0);
                }
            });
            this.closeAdButton = (ImageView) this.findViewById(R.id.btn_close_adView);
            this.closeAdButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both the ad and the close button are removed from layout.
                    ActivityAbout.this.adView.setVisibility(View.GONE);
                    v.setVisibility(View.GONE);
                }
            });
            this.adsSmall = (AdsSmall) this.findViewById(R.id.ads_small);
            this.adCloseButton = (Button) this.findViewById(R.id.ad_btn_close);
            DriverUtils.showAdsWithButton(this, this.adsSmall, this.adCloseButton);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so any locale it sets is in place when the layout and the
        // action bar title resolve their strings.
        DriverUtils.applySavedLanguage(this);
        this.setContentView(R.layout.layout_about);
        DriverUtils.setupActionBarResTitle(this, this.getSupportActionBar(), R.string.label_about);
        this.initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the action bar's up button. The super call still runs
        // after finish().
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
