/*
 * Holds the resource ids the ad code uses for its layout, views, strings, fonts and animation. All
 * but AnimIds are literal integers, so they must equal the app's generated resource ids or
 * findViewById and getString will not find them. AnimIds read theirs from the app's R class.
 */
package ads.lib;

public final class ResIds {
	
	public static final class ViewIds {
	  	public static final int close = 2131230810;
		public static final int rootView = 2131231144;
		public static final int name = 2131231039;
		public static final int content = 2131230814;
		public static final int image = 2131230933;
		public static final int progressbar = 2131231135;
		public static final int download = 2131230836;
	}
	
	public static final class LayoutIds {
		public static final int activity_ads = 2131361819;
	}
	
	public static final class StringIds {
	  	public static final int app_name = 2131558436;
		public static final int hello_world = 2131558475;
		public static final int tv_download = 2131558680;
		public static final int tv_visitpage = 2131558681;
	}
	
	public static final class FontIds {
		public static final int opensans_normal = 2131492864;
		public static final int righteous_regular = 2131492865;
	}
	
	public static final class AnimIds {
		public static final int anim_bottom_in = dvms.driverplus.R.anim.anim_bottom_in;
		public static final int anim_bottom_out = dvms.driverplus.R.anim.anim_bottom_out;
	}
}
