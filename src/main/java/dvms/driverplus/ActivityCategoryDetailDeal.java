/*
 * Shows a single Deal received through the launching intent: onCreate inflates the layout, calls
 * initViews, and then fills the text views and avatar from the bundled Deal. initViews must run
 * first, because it assigns the view fields that onCreate writes into and the share and mail
 * buttons read. The share buttons build web-share links or an SMS intent from the deal's link and
 * title, the mail button builds a mailto URI, and the menu's goto-map action opens ActivityMap
 * with the deal's coordinates. The ad listener and onWindowFocusChanged both set the scroll view's
 * bottom padding, so whichever runs last decides the space left at the bottom.
 */
package dvms.driverplus;

import ads.lib.AdsSmall;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

import dvms.driverplus.dialog.MessageDialog;
import dvms.driverplus.imageloader.AvatarLoader;
import dvms.driverplus.model.Deal;
import dvms.driverplus.util.AdHelper;
import dvms.driverplus.util.DriverUtils;

public class ActivityCategoryDetailDeal extends AppCompatActivity {
	private boolean fromMapOrMain = false;
	private TextView titleView, hotDescriptionView, descriptionView, contactView, addressView, phoneView, emailView, copyrightView;
	private ScrollView scrollView;
	private ImageView avatarView;
	private AdView adView;
	private ImageView closeAdButton;
	private Deal deal;

	private ImageView facebookButton, googlePlusButton, twitterButton, emailButton, smsButton;

	/**
	 * Maps each share button to an action code for share: Facebook 1, Twitter 2, Google Plus 3,
	 * SMS 4. Nothing happens while no deal was loaded.
	 */
	private View.OnClickListener shareListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (deal == null) {
				return;
			}
			if (v == facebookButton) {
				DriverUtils.logError("Share facebook");
				share(deal.getLink(), deal.getTitle(), 1);
			} else if (v == googlePlusButton) {
				DriverUtils.logError("Share Google Plus");
				share(deal.getLink(), deal.getTitle(), 3);
			} else if (v == twitterButton) {
				DriverUtils.logError("Share Twitter");
				share(deal.getLink(), deal.getTitle(), 2);
			} else if (v == smsButton) {
				share(deal.getLink(), deal.getTitle(), 4);
			}
		}
	};

	private View.OnClickListener emailListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Unlike shareListener, there is no null check here: with no deal loaded, sendMail's
			// getTitle call throws, and its catch shows the "no data" toast instead.
			sendMail(deal);
		}
	};

	private void sendMail(Deal deal) {
		DriverUtils.logError("Send mail");
		try {
			// Builds a mailto URI with an empty recipient, the encoded title as subject, and a
			// body of hot description, address and phone on separate lines, so the user fills in
			// the address in the mail app.
			String uriText = "mailto:" + Uri.encode("") + "?subject=" + Uri.encode(deal.getTitle()) + "&body="
					+ Uri.encode(deal.getHotDescription() + "\n" + deal.getAddress() + "\n" + deal.getPhone());

			Uri uri = Uri.parse(uriText);

			Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
			startActivity(Intent.createChooser(sendIntent, "Send email..."));
		} catch (Exception ex) {
			Toast.makeText(this, "There are no data.", Toast.LENGTH_SHORT).show();
		}

	}

	private void initViews() {
		scrollView = (ScrollView) findViewById(R.id.item_deal_scroll);
		titleView = (TextView) findViewById(R.id.item_deal_title);
		hotDescriptionView = (TextView) findViewById(R.id.item_deal_hotdes);
		descriptionView = (TextView) findViewById(R.id.item_deal_des);
		contactView = (TextView) findViewById(R.id.item_deal_contact);
		addressView = (TextView) findViewById(R.id.item_deal_address);
		phoneView = (TextView) findViewById(R.id.item_deal_phone);
		emailView = (TextView) findViewById(R.id.item_deal_email);
		avatarView = (ImageView) findViewById(R.id.item_deal_avatar);

		copyrightView = (TextView) findViewById(R.id.tv_copyright);

		// Banner ads, the close button and the small ad view are set up only when a network is
		// connected, so offline those views keep their layout defaults.
		if (DriverUtils.isNetworkConnected(this)) {
			adView = AdHelper.showBanner(this);
			adView.setAdListener(new AdListener() {

				@Override
				public void onAdFailedToLoad(int errorCode) {
					super.onAdFailedToLoad(errorCode);
					try {
						// A failed ad load resets the bottom padding to 0, releasing any space
						// that was reserved for the banner.
						scrollView.setPadding(scrollView.getPaddingLeft(), scrollView.getPaddingTop(),
								scrollView.getPaddingRight(), 0);
					} catch (Exception ex) {

					}
				}

				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					DriverUtils.logInfo("Load ads OK kekekekekekek");
					try {
						// On a successful load, reserves bottom padding equal to the banner's
						// measured height.
						scrollView.setPadding(scrollView.getPaddingLeft(), scrollView.getPaddingTop(),
								scrollView.getPaddingRight(), adView.getMeasuredHeight());
					} catch (Exception ex) {

					}
				}
			});
			closeAdButton = (ImageView) findViewById(R.id.btn_close_adView);
			closeAdButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Hides both the banner and the close button, but leaves the scroll view's
					// padding as it was.
					adView.setVisibility(View.GONE);
					v.setVisibility(View.GONE);
				}
			});

			DriverUtils.showAdsWithButton(this, (AdsSmall) findViewById(R.id.ads_small),
					(Button) findViewById(R.id.ad_btn_close));

		}

		smsButton = (ImageView) findViewById(R.id.deal_share_sms);
		facebookButton = (ImageView) findViewById(R.id.deal_share_facebook);
		googlePlusButton = (ImageView) findViewById(R.id.deal_share_googleplus);
		twitterButton = (ImageView) findViewById(R.id.deal_share_twitter);
		emailButton = (ImageView) findViewById(R.id.deal_share_email);

		facebookButton.setOnClickListener(shareListener);
		googlePlusButton.setOnClickListener(shareListener);
		twitterButton.setOnClickListener(shareListener);
		emailButton.setOnClickListener(emailListener);
		smsButton.setOnClickListener(shareListener);

	}

	public void share(String contentUrl, String contentTitle, int action) {
		Intent intent;
		Uri uri = null;
		// Codes other than 1 to 4 fall to default and start nothing.
		switch (action) {
		case 1:
			// Facebook receives the encoded link as u and the title wrapped in single quotes as t.
			uri = Uri.parse("https://www.facebook.com/sharer.php?u=" + Uri.encode(contentUrl) + "&t='" + Uri.encode(contentTitle) + "'");
			intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
			break;
		case 4:
			// The smsto URI has no recipient, so the message app asks for one, with title and link
			// prefilled.
			uri = Uri.parse("smsto:");
			intent = new Intent(Intent.ACTION_SENDTO, uri);
			intent.putExtra("sms_body", contentTitle + "\n" + contentUrl);
			startActivity(intent);
			break;
		case 2:
			// Twitter gets one text field holding the link, a space, and then the title.
			uri = Uri.parse("https://twitter.com/share?text=" + Uri.encode(contentUrl + " " + contentTitle));
			intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
			break;
		case 3:
			// Only the link is passed to Google Plus; the title is not used here.
			uri = Uri.parse("https://plus.google.com/share?url=" + Uri.encode(contentUrl));
			intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DriverUtils.applySavedLanguage(this);
		setContentView(R.layout.category_layout_deal_detail);

		initViews();

		Intent it = getIntent();
		Bundle bD = it.getBundleExtra("packagecategorydeal");
		// Without the "packagecategorydeal" bundle, deal stays null. The views keep their layout
		// contents, the share and map actions do nothing, and the title falls back to the app
		// name.
		if (bD != null) {
			deal = (Deal) bD.getSerializable("categorydeal");
			fromMapOrMain = bD.getBoolean("categorydeal_frommap_or_frommain");
			if (deal != null) {
				DriverUtils.setupActionBarTitle(this, getSupportActionBar(), deal.getTitle());

				titleView.setText(deal.getTitle());
				hotDescriptionView.setText(deal.getHotDescription());
				descriptionView.setText(deal.getDescription());
				contactView.setText(getString(R.string.label_deal_contact) + ": " + deal.getContact());
				addressView.setText(getString(R.string.label_deal_address) + ": " + deal.getAddress());
				phoneView.setText(getString(R.string.label_deal_phone) + ": " + deal.getPhone());

				AvatarLoader loader = new AvatarLoader(this);
				loader.setCacheEnabled(true);
				loader.displayImage(deal.getImage(), avatarView);

			}
		} else {
			DriverUtils.setupActionBarResTitle(this, getSupportActionBar(), R.string.app_name);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_goto_map, menu);

		// The flag comes from the same bundle, so it stays false when no bundle was passed and the
		// first menu item then stays visible.
		if (fromMapOrMain) {
			menu.getItem(0).setVisible(false);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_goto_map:
			DriverUtils.logError("Action Goto Map");
			// Checks run in order: network, then location providers (either GPS or the network
			// provider is enough), then a loaded deal.
			if (!DriverUtils.isNetworkConnected(this)) {
				// The network check comes before the location check, so offline users only see the
				// no-connection notice.
				MessageDialog.newResourceMessageNoClose(R.string.app_name, R.string.msg_notice_internet).show(getSupportFragmentManager(), "msgnotice");
			} else {
				if (!DriverUtils.isGpsEnabled(this) && !DriverUtils.isNetworkProviderEnabled(this)) {
					// dialog to notify
					DriverUtils.showLocationDialog(this);
				} else {
					if (deal != null) {
						Intent intent = new Intent(this, ActivityMap.class);
						Bundle bundle = new Bundle();
						bundle.putDouble("lat", deal.getLatitude());
						bundle.putDouble("lng", deal.getLongitude());
						bundle.putString("title", deal.getTitle());
						bundle.putString("address", deal.getAddress());
						// hot is false only when the deal's hot value is exactly "NONE"; any other
						// string counts as hot.
						if (deal.getHot().equals("NONE")) {
							bundle.putBoolean("hot", false);
						} else {
							bundle.putBoolean("hot", true);
						}

						// Passes 1, the same value ActivityCategoryListDeal uses for its deal
						// branch.
						bundle.putInt("googleormyserver", 1);
						intent.putExtra("packagesearch", bundle);
						startActivity(intent);
					}
				}
			}
			break;
		case android.R.id.home:
			finish();
			break;

		}
		// Both handled items still fall through to the superclass, and its result is returned.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		scrollView.setPadding(scrollView.getPaddingLeft(), scrollView.getPaddingTop(), scrollView.getPaddingRight(),
				copyrightView.getMeasuredHeight());
	}
}
