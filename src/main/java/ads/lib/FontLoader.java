/*
 * Lazily creates one shared holder of the ad text font from the application context. A failed font
 * load is printed and leaves Typeface.DEFAULT in place.
 */
package ads.lib;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.res.ResourcesCompat;

public class FontLoader {
	private static FontLoader instance;

	// the ad text font; Typeface.DEFAULT when the font cannot be loaded
	public Typeface typeface = Typeface.DEFAULT;

	private FontLoader(Context context) {
		try {
			typeface = ResourcesCompat.getFont(context, ResIds.FontIds.opensans_normal);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static FontLoader getInstance(Context context) {
		if (instance == null) {
			// Only the first call loads the font; later calls return the same loader and ignore
			// their context.
			instance = new FontLoader(context.getApplicationContext());
		}
		return instance;
	}
}
