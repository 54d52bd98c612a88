/*
 * Android resource helpers: dp/px conversion, a screen size in dp cached on first success,
 * device-class flags read from boolean resources, and lookups by name. Name lookups pass the key
 * through convertToAndroidID before asking the app package for an identifier, so getString and the
 * getResourceId overloads accept free-form keys. A result of 0 means not found, and each caller
 * chooses whether to warn, log or fall back.
 */
package com.pelvevik.yoga.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;

import com.pelvevik.yoga.R;

public class Resources {

	private static PointF screenSizeDp = null;

	private Resources() { // private constructor in utility class
	}

	// Convert DP to PX
	public static float convertDpToPx(Context context, float dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	// Convert PX to DP
	public static float convertPxToDp(Context context, float px) {

		float dp;
		final float scale = context.getResources().getDisplayMetrics().density;
		// A density of 0 would divide to infinity, so the pixel value is returned unchanged
		// instead.
		if (scale != 0) {
			dp = px / scale;
		} else {
			dp = px;
		}

		return dp;
	}

	public static PointF getScreenSizeDp(Activity activity) {
		// Cached in a static field, so only the first successful call measures the display; later
		// activities and orientation changes get the same value.
		if (screenSizeDp == null) {
			try {
				DisplayMetrics metrics = new DisplayMetrics();
				final Display display = activity.getWindowManager().getDefaultDisplay();

				// Width and height are read in the current orientation, which is left as it is.
				final int width = display.getWidth();

				final int height = display.getHeight();

				display.getMetrics(metrics);
				float x = width / metrics.density;
				float y = height / metrics.density;
				// Ordering as (shorter, longer) keeps the result the same in portrait and
				// landscape, e.g. 1080x1920 px at density 3 gives (360, 640).
				float minDp = Math.min(x, y);
				float maxDp = Math.max(x, y);

				screenSizeDp = new PointF(minDp, maxDp);

			} catch (Throwable thr) {
				// Failure is not cached, so the next call measures again.
				return new PointF(0, 0);
			}
		}
		return screenSizeDp;
	}

	public static boolean isTablet(Context activity) {
		return activity.getResources().getBoolean(R.bool.is_tablet);
	}

	public static boolean isTablet7Inch(Context activity) {
		return activity.getResources().getBoolean(R.bool.is_tablet_7);
	}

	public static boolean isTablet10Inch(Context activity) {
		return activity.getResources().getBoolean(R.bool.is_tablet_10);
	}

	/**
	 * Gets a resource ID
	 * 
	 * @param context
	 *            Android context
	 * @param defType
	 *            Resource type
	 * @param key
	 *            Resource name key
	 * @return The identifier
	 */
	public static int getResourceId(Context context, String defType, String key) {
		return getResourceId(context, defType, key, true);
	}

	/**
	 * Gets a resource ID
	 * 
	 * @param context
	 *            Android context
	 * @param defType
	 *            Resource type
	 * @param key
	 *            Resource name key
	 * @param defId
	 *            Default id if not present
	 * @return The identifier
	 */
	public static int getResourceId(Context context, String defType, String key, int defId) {
		int id = getResourceId(context, defType, key, false);
		if (id == 0) {
			// The inner lookup never warns; a miss is logged only when the caller's fallback is
			// the notfound drawable.
			if (defId == R.drawable.notfound) {
				Log.i("Resources", "Not found: " + key);
			}
			id = defId;
		}
		return id;
	}

	private static int getResourceId(Context context, String defType, String key, boolean warnIfNotFound) {
		int id = 0;
		if (!Objects.isNullOrEmpty(key)) {

			String packageName = "com.pelvevik.yoga";
			key = convertToAndroidID(key);
			id = context.getResources().getIdentifier(key, defType, packageName);

			if (id == 0 && warnIfNotFound) {
				Log.w("Resources", "No such resource: " + packageName + ":" + defType + "/" + key);
			}
		}

		return id;
	}

	public static String getString(Context context, String key) {
		int resourceId = getResourceId(context, "string", key);
		if (resourceId == 0) {
			return null;
		}
		return context.getResources().getString(resourceId);
	}

	public static String getString(Context context, String key, String defaultValue) {
		// Unlike the two-argument overload, a missing key here logs no warning and yields
		// defaultValue.
		int resourceId = getResourceId(context, "string", key, false);
		if (resourceId != 0) {
			return context.getResources().getString(resourceId);
		}
		return defaultValue;
	}

	public static Drawable createTintedDrawable(Context context, @DrawableRes int drawableResId, @ColorInt int tintColor) {

		Drawable iconDrawable = context.getResources().getDrawable(drawableResId);

		if (iconDrawable != null) {
			// follow the tinting contract
			Drawable tempDrawable = iconDrawable.mutate();
			if (tempDrawable != null) {
				iconDrawable = tempDrawable;
			}
			iconDrawable = DrawableCompat.wrap(iconDrawable);
			DrawableCompat.setTint(iconDrawable, tintColor);
		}
		return iconDrawable;

	}

	/**
	 * Lowercases A-Z and turns any other character outside a-z, 0-9 and _ into _, copying the
	 * string only on the first change, then prefixes _ if the first character, lowercased, is not
	 * a letter or _. For example "Sun Salutation" becomes "sun_salutation" and "1st" becomes
	 * "_1st".
	 */
	public static String convertToAndroidID(String key) {

		StringBuffer newName = null;

		for (int i = 0; i < key.length(); i++) {
			char c = key.charAt(i);
			if (!isAndroidChar(c)) {
				if (newName == null) {
					newName = new StringBuffer(key);
				}
				if (c >= 'A' && c <= 'Z') {
					c = Character.toLowerCase(c);
					newName.setCharAt(i, c);
				} else {
					newName.setCharAt(i, '_');
				}
			}
		}

		if (!isAndroidCharStart(Character.toLowerCase(key.charAt(0)))) {
			if (newName == null) {
				newName = new StringBuffer("_");
				newName.append(key);
			} else {
				newName.insert(0, '_');
			}
		}

		return newName != null ? newName.toString() : key;
	}

	private static boolean isAndroidCharStart(char c) {
		return (c >= 'a' && c <= 'z') || c == '_';
	}

	private static boolean isAndroidChar(char c) {
		return (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_';
	}

}
