/*
 * ImageView that fetches and shows a small banner ad by itself. loadAd posts the same kind of
 * request as AdLoader with type "Small". onPostExecute stores the link and id and asks ImageLoader
 * to fetch the image into this view. When the bitmap arrives, the listener shows it with a
 * bottom-in animation, makes it clickable and tells the AdLoadedListener. Taps open only http and
 * https links and report them through ClickTracker.
 */
package ads.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdsSmall extends ImageView implements View.OnClickListener {
	
	/**
	 * Sent as "type" so the server returns a small banner; the reply's typebanner then chooses
	 * which ImageLoader callback runs.
	 */
	private String adType		= "Small";
	private String deviceType	= "Android";
	
	private String link;
	private String language;
	/**
	 * Stays -1 until a reply is parsed, though clicks only reach ClickTracker once link is set.
	 */
	private int adId = -1;
	private Activity activity;
	private ImageLoader imageLoader;
	
	private AdLoadedListener adsLoadedListener;
	
	/**
	 * Only the small callbacks act here. ImageLoader's display task calls both loaded callbacks,
	 * so the empty full ones prevent double handling.
	 */
	private ImageLoader.ImageListener imageListener = new ImageLoader.ImageListener() {
		@Override
		public void onFullLoading(ImageHolder h) {
		}
		
		@Override
		public void onFullLoaded(ImageHolder h, Bitmap b) {
		}
		
		
		@Override
		public void onSmallLoading(ImageHolder h) {
			h.getImageView().setVisibility(View.GONE);
			h.getProgressBar().setVisibility(View.VISIBLE);	
		}  
		
		@Override
		public void onSmallLoaded(ImageHolder h, Bitmap b) {
			h.getImageView().setVisibility(View.VISIBLE);
			h.getImageView().setImageBitmap(b);
			h.getProgressBar().setVisibility(View.GONE);	
			// The view becomes clickable only once its bitmap is shown, before the animation and
			// the loaded callback.
			h.getImageView().setOnClickListener(AdsSmall.this);
			Animation animBottomIn = AnimationUtils.loadAnimation(activity, ResIds.AnimIds.anim_bottom_in);
			h.getImageView().startAnimation(animBottomIn);
			
			if (adsLoadedListener != null) {
				adsLoadedListener.onAdLoaded();
			}
		}
	};
	
	/**
	 * Each constructor casts the context to Activity, so inflating with any other context throws
	 * ClassCastException.
	 */
	public AdsSmall(Context context, AttributeSet attrs) {
		super(context, attrs);
		activity = (Activity) context;
		imageLoader = new ImageLoader(context);
	}
	
	public AdsSmall(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		activity = (Activity) context;
		imageLoader = new ImageLoader(context);
	}
	
	public AdsSmall(Context context) {
		super(context);
		activity = (Activity) context;
		imageLoader = new ImageLoader(context);
	}
	
	/**
	 * Call setLang first. With a null language, JSONObject.put drops the "language" key from the
	 * request.
	 */
	public void loadAd() { 
		try {
			// false, so the host activity is never finished by this view.
			new LoadAdTask(false).execute();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onClick(View v) {
		String error = null;

		// Package-name links are only logged, neither opened nor reported as clicks.
		if (link != null) {
			if (link.startsWith("http://") || link.startsWith("https://")) {
				Uri uri = Uri.parse(link);
				Intent rtn = new Intent(Intent.ACTION_VIEW, uri); 
				activity.startActivity(rtn);
				new ClickTracker().execute(adId+"");
				return;
			}
			error = "link bat dau khong phai la http:// no ne [" + link +"]";
		} else {
			error = "Link  to webpage null";
		}
		
		Log.i("", error);		
	}
	
	public void setLang(String lang) {
		this.language = lang;
	}
	
	/**
	 * The listener runs each time a small bitmap is shown, after the animation starts.
	 */
	public void setAdsLoaded(AdLoadedListener listener) {
		adsLoadedListener = listener;
	}
	
	
	public interface AdLoadedListener {
		void onAdLoaded();
	}
	
	private class LoadAdTask extends AsyncTask<String, Void, String> {
		
		private boolean finishOnLoad;
		
		public LoadAdTask(boolean finishOnLoad) {
			this.finishOnLoad = finishOnLoad;
		}
		
		@Override
		protected String doInBackground(String... params) {
			JSONObject postObj = new JSONObject();
			String resultServer = null;
			try {
				postObj.put("flag", "DVMS_DRIVER");
				postObj.put("idtag", "DVMS_DriverPlus_adsense_view");
				postObj.put("language", language);
				postObj.put("type", adType);
				postObj.put("typedevice", deviceType);
				List<String> packages = InstalledApps.getInstalledPackages(activity);
				JSONArray appJSonArray = new JSONArray();
				for (int i = 0; i < packages.size(); i++) {
					JSONObject tmpObj = new JSONObject();
					tmpObj.put("packagename", packages.get(i));
					appJSonArray.put(tmpObj);
				}
				postObj.put("installed", appJSonArray);
				String data = postObj.toString();
				Log.i("iiiiiiiii Small", data);
			    String encodeString = HttpUtils.encodeBase64(HttpUtils.encodeBase64(data));
			    Map<String, String> postParams = new HashMap<String, String>();
			    postParams.put("id", encodeString);
				// Unlike AdLoader there is one catch, so any failure before or during the post
				// returns null.
				resultServer = HttpUtils.postMultipart(postParams);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			return resultServer;
		}
		 
		@Override
		protected void onPostExecute(String resultServer) {
			super.onPostExecute(resultServer);	
			try {
				// getString or getInt throw on a missing field. The catch then leaves link and
				// adId at their old values.
				if (resultServer != null) {
					JSONObject result = new JSONObject(resultServer);
					link = result.getString("link");
					adId = result.getInt("id");
					String image = result.getString("image");
					Log.w("adsActivity", "image " + image);
					String typeBanner = result.getString("typebanner");
					Log.w("adsActivity", "typeBanner " + typeBanner);
					// Pairs this view with a new ProgressBar made here, so the listener's progress
					// toggles only affect that object.
					ImageHolder holder = new ImageHolder(AdsSmall.this, new ProgressBar(activity));
					holder.setTag(image);
					imageLoader.display(image, holder, typeBanner);
					imageLoader.setListener(imageListener);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			if (finishOnLoad) {
				activity.finish();
			}
		}
	}
}
