/*
 * Static helpers shared across the app: unit conversion and great-circle distance, bitmap drawing
 * for map markers and avatars, action bar and ad setup, notifications, a daily alarm, and string
 * settings kept in the "settingdriverplus" shared preferences. The settings helpers are the common
 * state: getSetting returns "-1" for an absent key, and scheduleDailyAlarm and getSavedLocation
 * treat "-1" as unset. The three log helpers write only when debugEnabled is true, and it stays
 * false in this class, so their calls print nothing. setLanguage also changes the process default
 * Locale, which getLocaleTag and formatDate then read.
 */
package dvms.driverplus.util;

import ads.lib.AdsSmall;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import dvms.driverplus.MainActivity;
import dvms.driverplus.R;
import dvms.driverplus.service.RunAlarmBroadcastReceiver;

import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DriverUtils {

	public static String mapsApiKey = "YOUR_GOOGLE_MAPS_API_KEY";
	public static String googleApiUrl = "https://maps.googleapis.com";
	public static int resultUpdateVec = 2;

	public static String avatarName = "avatar";

	public static String compareSnippetMarker = "COMPARE_SNIPPET_MARKER";

	public static int requestTakePhoto = 113;
	public static int requestDeleteVehicle = 111;
	public static String placeTypeAtm = "atm";
	public static String placeTypeCarDealer = "car_dealer";
	public static String placeTypeCarRepair = "car_repair";
	public static String placeTypeGasStation = "gas_station";

	/**
	 * Mutable static flags that any class can set; they last for the life of the process only and
	 * are not persisted.
	 */
	public static boolean locationEnabled = false;
	public static boolean noteEdited = false;

	public static int invalidValue = -1;
	/**
	 * Gates logDebug, logInfo and logError together; with false, none of the log calls in this
	 * class reach Log.
	 */
	private static boolean debugEnabled = false;
	private static boolean trackingEnabled = true;
	private static boolean animationEnabled = true;
	public static int searchRadius = 2000;

	/**
	 * Holds the last Locale built by setLanguage, which is also installed as the process default.
	 */
	private static Locale currentLocale;
	public static boolean promptLocationOnStart = true;
	public static boolean oilAlertPending = true;
	public static boolean partsAlertPending = true;

	public static double distanceMiles(final double lat1, final double lng1,
			final double lat2, final double lng2) {
		// Spherical law of cosines: the central angle in degrees times 60 nautical miles per
		// degree, times 1.1515 statute miles per nautical mile. Points one degree of latitude
		// apart give 60 * 1.1515 = 69.09 miles. For identical or very close points, rounding can
		// push the acos argument just past 1, so it is held at 1 (distance 0) rather than NaN.
		final double dist = Math.acos(Math.min(1, Math.sin(toRadians(lat1))
				* Math.sin(toRadians(lat2)) + Math.cos(toRadians(lat1))
				* Math.cos(toRadians(lat2))
				* Math.cos(toRadians(lng1 - lng2))));
		return toDegrees(dist) * 60 * 1.1515;
	}

	public static int dpToPx(final float dp, final Context context) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating: 3 dp
		// at density 1.5 is 4.5 + 0.5 = 5.0, giving 5 rather than 4.
		return (int) (dp * scale + 0.5f);
	}

	private static double toRadians(final double deg) {
		return deg * Math.PI / 180;
	}

	private static double toDegrees(final double rad) {
		return rad * 180 / Math.PI;
	}

	public static int millisToSeconds(final long miliseconds) {
		try {
			// Integer division truncates toward zero, so 1999 ms gives 1 second.
			return (int) (miliseconds / 1000);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Renders a view that is not attached to any window into a bitmap of its measured size. The
	 * context must be an Activity because it is cast to reach the window manager.
	 */
	public static Bitmap viewToBitmap(final Context context, final View view) {
		final DisplayMetrics metrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);

		// The view was inflated without a parent, so it has no layout params of its own;
		// wrap-content params are set before measuring.
		view.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// Raw pixel counts are passed as measure specs; their mode bits are zero, which is
		// UNSPECIFIED, so the view measures at its own desired size, and that size sets the bitmap
		// dimensions below.
		view.measure(metrics.widthPixels, metrics.heightPixels);

		view.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
		view.buildDrawingCache();
		final Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
				view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

		final Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);

		return bitmap;
	}

	/**
	 * Inflates the marker layout, fills in the text and icon, then renders it with viewToBitmap,
	 * so the context must also be an Activity here.
	 */
	public static Bitmap createMarkerBitmap(final Context context,
			final String vehicleDetail, final Bitmap carBitmap) {
		final LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final View markerView = inflater.inflate(
				R.layout.map_custom_marker_layout, null);

		final TextView dateTimeTV = (TextView) markerView
				.findViewById(R.id.custom_marker_tv_vehicle);

		final ImageView iconVehicle = (ImageView) markerView
				.findViewById(R.id.custom_marker_tv_icon);

		dateTimeTV.setText(vehicleDetail);
		// Shadow with radius 1.5 px, offset 1 px right and 1 px down, to keep the label readable
		// over map tiles.
		dateTimeTV.setShadowLayer(1.5f, 1.0f, 1.0f, context.getResources().getColor(R.color.color_bg_blue_lot));

		iconVehicle.setImageBitmap(carBitmap);

		return viewToBitmap(context, markerView);
	}

	/**
	 * Builds a rounded mask and copies the source through it; v is the corner radius in pixels on
	 * both axes.
	 */
	public static Bitmap roundBitmapCorners(final Bitmap bitmap, final float v) {
		final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		// Only the alpha of this opaque grey shape matters: it marks where source pixels will be
		// kept.
		canvas.drawRoundRect(rectF, v, v, paint);

		// SRC_IN keeps source pixels only where the rounded rectangle was drawn, so the corners
		// outside it stay transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	/**
	 * Note the parameter order is height, then width. Each axis is scaled independently, so aspect
	 * ratio is not preserved: 200x100 to height 50, width 50 uses factors 0.25 and 0.5.
	 */
	public static Bitmap scaleBitmap(final Bitmap bitmapOriginal,
			final int newHeight, final int newWidth) {
		final int width = bitmapOriginal.getWidth();
		final int height = bitmapOriginal.getHeight();
		final float scaleWidth = ((float) newWidth) / width;
		final float scaleHeight = ((float) newHeight) / height;
		final Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		// The final true enables filtering, smoothing the resampled pixels.
		final Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOriginal, 0, 0,
				width, height, matrix, true);

		return resizedBitmap;
	}

	public static DisplayMetrics getDisplayMetrics(final Activity activity) {
		final DisplayMetrics outMetrics = new DisplayMetrics();
		final Display display = activity.getWindowManager().getDefaultDisplay();
		display.getMetrics(outMetrics);
		return outMetrics;
	}

	/**
	 * Builds a language-region tag from the current default locale: "en" gives "en-GB", "vi" gives
	 * "vi-VN", and any other language gets only a trailing hyphen, such as "fr-".
	 */
	public static String getLocaleTag() {
		final Locale locale = Locale.getDefault();
		String tag = "";
		tag += Locale.getDefault().getLanguage();
		tag += "-";
		String country = "";
		if (locale.getLanguage().equals("en")) {
			country = "GB";
		} else if (locale.getLanguage().equals("vi")) {
			country = "VN";
		}
		tag += country;

		return tag;
	}

	public static String formatNumber(final double value) {
		final DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
		otherSymbols.setDecimalSeparator('.');
		otherSymbols.setGroupingSeparator(',');
		// Fixed symbols make the output the same in every locale; "#,##0" drops the fraction,
		// rounding half to even, so 1234567.5 becomes "1,234,568" and 2.5 becomes "2".
		final DecimalFormat formatter = new DecimalFormat("#,##0", otherSymbols);
		return formatter.format(value);
	}

	public static String buildAvatarName(final int avatarId) {
		// Also overwrites the shared static avatarName, so later reads of that field see the last
		// built name, such as "avatar3" for id 3.
		avatarName = "avatar" + avatarId;
		return avatarName;
	}

	@SuppressLint("SimpleDateFormat")
	public static String formatDate(final Date date, final String style) {
		// A new formatter per call; style is a SimpleDateFormat pattern, and month and day names
		// follow the default locale that setLanguage sets.
		final SimpleDateFormat dateFormat = new SimpleDateFormat(style);
		return dateFormat.format(date);
	}

	public static void applySavedLanguage(final Context context) {
		// The default "en" covers a missing key, so the "-1" branch runs only when "-1" itself was
		// stored; it then resets to English and persists it. Stored values other than "en" and
		// "vi" leave the locale unchanged.
		String language = DriverUtils.getSettingWithDefault(context, "language",
				"en");
		if (language.equals("-1")) {
			// khong lay duoc trong shared preferences
			// Luu mac dinh la English
			language = "en";
			DriverUtils.setLanguage(context, language);
			DriverUtils.saveSetting(context, "language", "en");
		} else if (language.equals("en") || language.equals("vi")) {
			DriverUtils.setLanguage(context, language);
		}
	}

	public static void showAdsWithButton(final Context context,
			final AdsSmall adsSmall, final Button button) {
		// The ad language is taken from getLocaleTag, so it follows whatever locale setLanguage
		// last installed.
		adsSmall.setLang(DriverUtils.getLocaleTag());
		adsSmall.loadAd();
		adsSmall.setAdsLoaded(new AdsSmall.AdLoadedListener() {

			@Override
			public void onAdLoaded() {
				// The close button appears only after an ad has loaded, so there is never a button
				// for an empty ad slot.
				button.setVisibility(View.VISIBLE);
				button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {
						// The button disappears at once, while the ad stays visible until the
						// slide-out animation ends.
						v.setVisibility(View.GONE);
						final Animation animSlideDown = AnimationUtils
								.loadAnimation(context, R.anim.anim_bottom_out);
						animSlideDown.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(
									final Animation animation) {

							}

							@Override
							public void onAnimationRepeat(
									final Animation animation) {

							}

							@Override
							public void onAnimationEnd(
									final Animation animation) {
								// Hiding in onAnimationEnd rather than before startAnimation lets
								// the slide play on a visible view.
								adsSmall.setVisibility(View.GONE);
							}
						});
						adsSmall.startAnimation(animSlideDown);
					}
				});
			}
		});
	}

	public static void setupActionBarResTitle(final Context context,
			final ActionBar actionBar, final int idRes) {
		// Resolves the string resource and then applies the same setup as setupActionBarTitle.
		final String title = context.getString(idRes);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_top_bar));
		// The title is parsed as HTML inside a font tag to show it in black, so any markup
		// characters in the title are interpreted rather than shown.
		actionBar.setTitle(Html.fromHtml("<font color=\"black\">" + title + "</font>"));
		actionBar.setHomeAsUpIndicator(R.drawable.ic_go_back);
	}

	public static void setupActionBarTitle(final Context context,
			final ActionBar actionBar, final String title) {
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_top_bar));
		actionBar.setTitle(Html.fromHtml("<font color=\"black\">" + title + "</font>"));
		actionBar.setHomeAsUpIndicator(R.drawable.ic_go_back);
	}

	public static void setLanguage(final Context context, final String language) {
		// An empty language returns early, leaving both the default locale and the resources
		// untouched.
		if (language.equalsIgnoreCase(""))
			return;

		currentLocale = new Locale(language);
		Locale.setDefault(currentLocale);
		final Configuration config = new Configuration();
		config.locale = currentLocale;
		// Updating the resources configuration makes later resource lookups through this context
		// use the new language; the default Locale set above affects locale-dependent formatting
		// elsewhere.
		context.getResources().updateConfiguration(config,
				context.getResources().getDisplayMetrics());
		DriverUtils.logError("Da~ change language " + language);
	}

	public static void saveSetting(final Context context, final String key,
			final String value) {
		// Mode 0 is MODE_PRIVATE, the same file that getSetting and getSettingWithDefault read.
		final SharedPreferences.Editor editor = context.getSharedPreferences(
				"settingdriverplus", 0).edit();

		editor.putString(key, value);
		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// a read right after this call already sees the value.
		editor.apply();

		System.out.println("luu sharedpreferences ");
		System.out.println("key = " + key + " ------ value = " + value);

	}

	/**
	 * Posts one inbox-style notification with a line per list entry and the entry count as its
	 * number; tapping it opens MainActivity with its parent back stack. Every call uses
	 * notification id 0, so each new one replaces the previous.
	 */
	public static void showPushNotification(final Context mAppContext,
			final String title, final String text, final List<String> mList) {
		DriverUtils.logError("Push notification to device");

		// Big View
		NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

		inboxStyle.setBigContentTitle(text);

		for (int j = 0; j < mList.size(); j++) {
			inboxStyle.addLine(mList.get(j));
			DriverUtils.logError("list.get[" + j + "] == " + mList.get(j));
		}

		NotificationCompat.Builder norificationBuilder = new NotificationCompat.Builder(
				mAppContext).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title).setTicker(text)
				.setWhen(System.currentTimeMillis());

		// Plain text fallback for lower versions
		if (android.os.Build.VERSION.SDK_INT < 16) {
			// Builds one line from the text and entries: "Due" with entries "Oil" and "Tires"
			// gives "Due -Oil -Tires".
			String result = text;
			for (int j = 0; j < mList.size(); j++) {
				result += " -" + mList.get(j);
			}
			norificationBuilder.setContentText(result);
		}
		norificationBuilder.setNumber(mList.size());

		norificationBuilder.setStyle(inboxStyle);

		final Intent resultIntent = new Intent(mAppContext, MainActivity.class);

		resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);

		final TaskStackBuilder stackBuilder = TaskStackBuilder
				.create(mAppContext);

		stackBuilder.addParentStack(MainActivity.class);

		// Adds the Intent to the top of the stack
		stackBuilder.addNextIntent(resultIntent);

		// Gets a PendingIntent containing the entire back stack
		final PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT);

		norificationBuilder.setContentIntent(resultPendingIntent);

		final Uri sound = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		norificationBuilder.setSound(sound);

		// Pattern in milliseconds: wait 0, vibrate 100, pause 200, vibrate 300.
		norificationBuilder.setVibrate(new long[] { 0, 100, 200, 300 });

		norificationBuilder.setAutoCancel(true);

		// Zero default flags means the system adds no default sound or vibration, so the explicit
		// sound and pattern above are what play.
		norificationBuilder.setDefaults(0);

		final NotificationManager mNotifyMgr = (NotificationManager) mAppContext
				.getSystemService(Context.NOTIFICATION_SERVICE);

		mNotifyMgr.notify(0, norificationBuilder.build());

	}

	public static void logDebug(final String convertToString) {
		if (debugEnabled) {
			Log.d("TAG_DRIVERPLUS_D", convertToString);
		}
	}

	public static void saveBitmap(final String path, final Bitmap bitmap) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			// PNG is lossless, so the quality value 50 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 50, out);
			out.flush();
			out.close();
		} catch (final Exception e) {
		}
	}

	/**
	 * Treats the point as on the line when it lies within 0.05 miles (about 80 m) of any vertex.
	 * Only vertices are compared, not the segments between them, so a point midway along a long
	 * straight segment can return false.
	 */
	public static boolean isPointOnPolyline(final GoogleMap map,
			final Polyline polyline, final LatLng point) {
		final List<LatLng> mylist = polyline.getPoints();

		// Starting at 100 miles means an empty polyline keeps minDist at 100 and returns false.
		double minDist = 100;

		for (int i = 0; i < mylist.size(); i++) {
			final LatLng ll = mylist.get(i);
			final double dist = distanceMiles(point.latitude, point.longitude,
					ll.latitude, ll.longitude);

			// keep the smallest distance to any point of the line
			if (minDist > dist) {
				minDist = dist;
			}
		}

		DriverUtils.logError("minDist = [" + minDist + "]");
		if (minDist >= 0.05) {
			// safe distance is 0.05 mile
			return false;
		} else {
			return true;
		}
	}

	public static double kmToMiles(final double km) {
		// Rounds to two decimals: 10 km gives 6.21371192, times 100 is 621.37, rounded to 621, so
		// 6.21.
		return ((double) Math.round(km * 0.621371192 * 100)) / 100;
	}

	public static String getSetting(final Context context, final String key) {
		final SharedPreferences sharedPreferences = context
				.getSharedPreferences("settingdriverplus",
						Context.MODE_PRIVATE);
		// An absent key yields "-1", the sentinel that callers such as scheduleDailyAlarm compare
		// against; key and result are also printed to standard output.
		final String result = sharedPreferences.getString(key, "-1");
		System.out.println("load shared preferences");
		System.out.println("key = " + key + " ------- result = " + result);
		return result;

	}

	public static String getSettingWithDefault(final Context context,
			final String key, final String defaultValue) {
		final SharedPreferences sharedPreferences = context
				.getSharedPreferences("settingdriverplus",
						Context.MODE_PRIVATE);
		// Same lookup as getSetting, but the caller chooses the value for an absent key.
		final String result = sharedPreferences.getString(key, defaultValue);
		System.out.println("load shared preferences");
		System.out.println("key = " + key + " ------- result = " + result);
		return result;

	}

	public static void logInfo(final String convertToString) {
		if (debugEnabled) {
			Log.i("TAG_DRIVERPLUS_I", convertToString);
		}
	}

	/**
	 * Returns true if any network whose type name is WIFI or MOBILE is connected; other network
	 * types are not counted.
	 */
	public static boolean isNetworkConnected(final Context context) {
		final ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean result = false;
		final NetworkInfo[] netInfo = connectivity.getAllNetworkInfo();
		boolean isWifi = false;
		boolean isMobile = false;
		for (final NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("WIFI")) {
				if (ni.isConnected()) {
					isWifi = true;
				}
			}
			if (ni.getTypeName().equalsIgnoreCase("MOBILE")) {
				if (ni.isConnected()) {
					isMobile = true;
				}
			}
		}

		if (isWifi || isMobile) {
			result = true;
		}

		return result;
	}

	public static double milesToKm(final double miles) {
		// Two-decimal rounding as in kmToMiles: 5 miles gives 8.04672, so 8.05.
		return ((double) Math.round(miles * 1.609344 * 100)) / 100;
	}

	public static void logError(final String convertToString) {
		if (debugEnabled) {
			Log.e("TAG_DRIVERPLUS_E", convertToString);
		}
	}

	public static boolean isGpsEnabled(final Context context) {
		final LocationManager mlocManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		return mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public static double gallonsToLiters(final double gallons) {
		// Two-decimal rounding: 2 gallons gives 7.57082356, so 7.57.
		return ((double) Math.round(gallons * 3.78541178 * 100)) / 100;
	}

	public static String base64Encode(final String input) {
		String result = "";
		try {
			final byte[] toEncode = input.getBytes("UTF-8");
			// Base64.DEFAULT wraps long output with line breaks and ends with a newline, so the
			// result carries a trailing "\n"; on an encoding failure the empty string is returned.
			result = Base64.encodeToString(toEncode, Base64.DEFAULT);
		} catch (final UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static boolean isNetworkProviderEnabled(final Context context) {
		final LocationManager lm = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		return lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

	}

	public static double litersToGallons(final double liters) {
		DriverUtils.logError("lit dau vao [" + liters + "]");
		final double oldResult = liters * 0.264172052;
		double result;
		// Normally two decimals, but results under 0.5 gallon are recomputed from the unrounded
		// value with three decimals: 10 L gives 2.64, while 1 L gives 0.26, under 0.5, so 0.264.
		result = ((double) Math.round(oldResult * 100)) / 100;
		DriverUtils.logError("1 result lit to gallon [" + result + "]");
		if (result < 0.5) {
			result = ((double) Math.round(oldResult * 1000)) / 1000;
		}
		DriverUtils.logError("2 result lit to gallon [" + result + "]");
		return result;
	}

	/**
	 * The context must be an Activity, since the Settings button casts it to start the system
	 * location settings screen. The button labels are fixed English text, while the title and
	 * message come from resources.
	 */
	public static void showLocationDialog(final Context context) {
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				context);
		String title = context.getString(R.string.msg_title_popup_location);
		String msg_location = context.getString(R.string.msg_location);
		alertDialogBuilder.setTitle(title);

		alertDialogBuilder.setMessage(msg_location);

		alertDialogBuilder.setPositiveButton("Settings",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int whichButton) {
						final Intent intent = new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						((Activity) context).startActivity(intent);
					}
				});

		alertDialogBuilder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int whichButton) {
						dialog.cancel();
					}
				});
		alertDialogBuilder.show();
	}

	public static void disablePermanentMenuKey(final Context context) {
		try {
			final ViewConfiguration config = ViewConfiguration.get(context);

			// Reflects into a private static field of ViewConfiguration; setting it false makes
			// the framework treat the device as having no hardware menu key, so the overflow menu
			// shows in the action bar. A missing field throws and is only printed.
			final Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void scheduleDailyAlarm(final Context context) {
		DriverUtils.logError("Chay kiem tra Alarmanager");

		// Schedules only once: an unset flag ("-1") or "0" leads to scheduling and then storing
		// "1", so later calls do nothing until the flag is reset to "0".
		final String isStart = DriverUtils.getSetting(context, "is_start_alarm");
		if (isStart.equals("-1") || isStart.equals("0")) {
			DriverUtils.logError("Start AlrmManager ======-=-=-=-=-=-=-=");

			final AlarmManager alarmManager1 = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			final Intent intent = new Intent(context,
					RunAlarmBroadcastReceiver.class);
			intent.setAction("dvms.driverplus.service.ACTION");
			// Request code 0 and a fixed action identify this PendingIntent, so scheduling again
			// replaces the same alarm rather than adding a second one.
			final PendingIntent pendingIntent1 = PendingIntent.getBroadcast(
					context, 0, intent, 0);

			// Start the daily alarm at 9:00
			final Calendar calendar = Calendar.getInstance();
			// Today at 09:00:00.000 local time; when that time has already passed, the first
			// delivery comes soon after scheduling, then roughly once a day, with inexact timing
			// left to the system.
			calendar.set(Calendar.HOUR_OF_DAY, 9);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);

			alarmManager1.setInexactRepeating(AlarmManager.RTC_WAKEUP,
					calendar.getTimeInMillis(),
					AlarmManager.INTERVAL_DAY, pendingIntent1);

			saveSetting(context, "is_start_alarm", "1");
		} else {
			DriverUtils.logError("Khong Start Alarmanager nua~");
		}
	}

	public static Location getSavedLocation(final Context context) {
		Location myLocation = null;

		// Coordinates are stored as strings and parsed here; a non-numeric stored value throws
		// NumberFormatException.
		final double currentLat = Double.parseDouble(DriverUtils
				.getSettingWithDefault(context, "currlat", "-1"));
		// "-1" marks an unset coordinate, so either missing value yields null. A stored coordinate
		// of exactly -1 is also treated as unset.
		if (currentLat != -1) {

			final double currentLng = Double.parseDouble(DriverUtils
					.getSettingWithDefault(context, "currlng", "-1"));
			if (currentLng != -1) {
				myLocation = new Location("provider");
				myLocation.setLatitude(currentLat);
				myLocation.setLongitude(currentLng);
			}
		}

		return myLocation;
	}
}
