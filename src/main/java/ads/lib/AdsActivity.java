/*
 * Full-screen ad screen. onCreate finds its views through fixed resource ids and, when the intent
 * carries "data", bindAdData fills them from that JSON; only replies whose typebanner is "Full"
 * fill anything. ImageLoader fetches the picture off the UI thread and imageListener shows it. A
 * tap on the button or the image opens the link in a browser or app store, then reports the click
 * through ClickTracker with adId.
 */
package ads.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;

public class AdsActivity extends  Activity implements View.OnClickListener
{	
	private View rootView;
	private TextView nameView;
	private TextView contentView;
	private Button downloadButton;
	private ImageLoader imageLoader;
	private String link = null; 
	/**
	 * Only read in onClick after link is set, and link is set only for "Full" replies together
	 * with adId.
	 */
	private int adId;
	/**
	 * Only the full callbacks act. ImageLoader's display task calls both onFullLoaded and
	 * onSmallLoaded, so the empty small ones keep the image from being handled twice. The image
	 * becomes clickable only after its bitmap is shown.
	 */
	private ImageLoader.ImageListener imageListener = new ImageLoader.ImageListener() {
		@Override
		public void onFullLoading(ImageHolder h) {
			h.getImageView().setVisibility(View.GONE);
			h.getProgressBar().setVisibility(View.VISIBLE);	
		}
		
		@Override
		public void onFullLoaded(ImageHolder h, Bitmap b) {
			h.getImageView().setVisibility(View.VISIBLE);
			h.getImageView().setImageBitmap(b);
			h.getProgressBar().setVisibility(View.GONE);	
			h.getImageView().setOnClickListener(AdsActivity.this);
			
		}
		
		@Override
		public void onSmallLoading(ImageHolder h) {
			
		}
		
		
		@Override
		public void onSmallLoaded(ImageHolder h, Bitmap b) {
			// Not used by the full-screen ad
		}
	};
	
	private GradientDrawable makeRoundedDrawable(int color, float radius, int strokeW, int colorStroke) {
		GradientDrawable gradientDrawable = new GradientDrawable();
		gradientDrawable.setColor(color); 
		gradientDrawable.setCornerRadius(radius);
		gradientDrawable.setGradientType(GradientDrawable.RECTANGLE);
		gradientDrawable.setStroke(strokeW, colorStroke);	
		return gradientDrawable;
	}
	
	@SuppressLint("NewApi")
	private void bindAdData(String data) {
		try { 
			JSONObject json = new JSONObject(data);
			
			String typeBanner = "";
			if (!json.isNull("typebanner")) {
				typeBanner = json.getString("typebanner");
			}
			
			if (typeBanner.equals("Full")) {
				adId = json.getInt("id");
				nameView.setText(json.getString("name"));
				nameView.setTextColor(Color.parseColor("#FF0000"));
				
				contentView.setText(json.getString("description"));
				contentView.setTextColor(Color.parseColor("#FF0000"));
				
				link = json.getString("link");
				
				if (getLinkType(link) == 1) {
					downloadButton.setText(getString(ResIds.StringIds.tv_visitpage));
				} else {
					downloadButton.setText(getString(ResIds.StringIds.tv_download));
				}
				
				String image = json.getString("image");
				String backgroundColor = json.getString("color");
				
				StateListDrawable states = createButtonBackground(Color.parseColor("#" +backgroundColor), 15, 5, Color.WHITE);
				// View.setBackground exists from API 16; older devices need the deprecated
				// setBackgroundDrawable.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					rootView.setBackground(states);
		        } else {
		        	rootView.setBackgroundDrawable(states);
		        }
				
				// Created once per activity, so a second bind reuses the same loader and its
				// single loader thread.
				if (imageLoader == null) {
					imageLoader = new ImageLoader(this);
					imageLoader.setListener(imageListener);
				}
				
				ImageHolder h = new ImageHolder((ImageView)findViewById(ResIds.ViewIds.image), (ProgressBar)findViewById(ResIds.ViewIds.progressbar));
				// ImageLoader's thread delivers a bitmap only when the holder's tag still equals
				// the requested url, so the tag must be set before display.
				h.setTag(image);
				imageLoader.display(image, h, typeBanner);				
			}
			
		} catch (Exception ex) {
			ex.printStackTrace(); 
			finish();
		}
	}
	
	// 1: web page link, 2: store package name
	private int getLinkType(String url) {
		return url.startsWith("http://") || url.startsWith("https://") ? 1 : 2;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestFeature has to run before setContentView, or Android throws
		// AndroidRuntimeException.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResIds.LayoutIds.activity_ads);
		
		rootView = findViewById(ResIds.ViewIds.rootView);
		nameView = (TextView) findViewById(ResIds.ViewIds.name);
		contentView = (TextView)findViewById(ResIds.ViewIds.content);
		contentView.setTypeface(FontLoader.getInstance(this).typeface);
		downloadButton = (Button)findViewById(ResIds.ViewIds.download);
		downloadButton.setOnClickListener(this); 
		findViewById(ResIds.ViewIds.close).setOnClickListener(this);
		
		// Without "data", link stays null, so the download button and image do nothing and only
		// close works.
		if (getIntent().hasExtra("data")) {
			bindAdData(getIntent().getStringExtra("data"));			
		}
	} 
	
	private StateListDrawable createButtonBackground(int color, float radius, int strokeW, int colorStroke) {
        StateListDrawable stateListDrawable = new StateListDrawable();

		GradientDrawable gradientDrawable = makeRoundedDrawable(color, radius, strokeW, colorStroke);

        // An empty state set matches every state, so one drawable serves pressed and normal alike.
        stateListDrawable.addState(new int[]{}, gradientDrawable);
        return stateListDrawable;
    }


	@Override
	public void onClick(View view) {
		if (view.getId() == ResIds.ViewIds.close) {
			finish();
		} else if ((view.getId() == ResIds.ViewIds.download)
				|| (view.getId() == ResIds.ViewIds.image)) {
			if (link == null)
				return;
			if (link.startsWith("http://") || link.startsWith("https://")) {
				 Uri uri = Uri.parse(link); 
				 Intent rtn = new Intent(Intent.ACTION_VIEW, uri);
				 startActivity(rtn);
			} else {
				// Non-web links are treated as package names. The market: intent goes to an
				// installed store app, and the web store page is the fallback when no app handles
				// that scheme.
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + link)));
				}
				catch (android.content.ActivityNotFoundException anfe) {
				    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + link)));
				}
			}
			
			// Sent in both branches, after the link was opened, on a background task.
			new ClickTracker().execute(adId+"");
		}
		  
		return;
	}
 
}
