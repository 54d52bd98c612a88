/*
 * Loads drawable resources into views and bitmaps, keeping memory use down. setImage and
 * setBackground clear the view's old bitmap, then getDrawable decodes the new one, trying to reuse
 * a bitmap of equal size as inBitmap. On IllegalArgumentException it retries without reuse, and on
 * OutOfMemoryError it retries at half resolution. On 7-inch tvdpi-to-hdpi tablets, getBitmap
 * decodes the mdpi file without density scaling. createStoreBackground decodes a resource and can
 * crop it or turn it grey.
 */
package com.pelvevik.yoga.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.pelvevik.yoga.util.Resources;

import java.io.IOException;
import java.io.InputStream;

public class YogaBitmapLoader {
	private static final boolean LOG = false;
	private static final String TAG = "YogaBitmapLoader";

    private static final boolean USE_IN_BITMAP = false;

    public static final boolean ALLOCATES_IMAGES_ON_HEAP = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

    @SuppressWarnings("NullableProblems")
    private static Boolean preventImageScaling = null;

	/**
	 * The result is computed once from the first activity's display and reused afterwards. It is
	 * true only on API 15 or newer, on a 7-inch tablet, at a density from tvdpi to hdpi inclusive.
	 */
	public static boolean shouldPreventScaling(Activity activity) {
        if (preventImageScaling == null) {
            final DisplayMetrics mDisplayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);

			YogaBitmapLoader.preventImageScaling = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && Resources.isTablet7Inch(activity) && mDisplayMetrics.densityDpi >= DisplayMetrics.DENSITY_TV && mDisplayMetrics.densityDpi <= DisplayMetrics.DENSITY_HIGH;
        }
		return YogaBitmapLoader.preventImageScaling;
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
	private static Drawable getDrawableUnscaled(Activity activity, @DrawableRes int resId) {
		// Requests the mdpi variant of the resource, ignoring the device's own density bucket.
		return activity.getResources().getDrawableForDensity(resId, DisplayMetrics.DENSITY_MEDIUM);
	}

	/**
	 * Tells apart four outcomes: a decoded bitmap, a bounds-only decode that found a size, a
	 * bounds-only decode that found nothing, and a failed full decode.
	 */
	private static void logBitmap(Bitmap bitmap, BitmapFactory.Options options, CharSequence name, String prefix) {
		if (bitmap != null) {
			Log.i(TAG, prefix + " YogaBitmapLoader.getBitmap success: " + name + " (" + options.outWidth + "x" + options.outHeight + ", " + bitmap.getDensity() + "dpi)");
		} else if (options.inJustDecodeBounds && options.outWidth > 0 && options.outHeight > 0) {
			Log.i(TAG, prefix + " YogaBitmapLoader.getBitmapSize success: " + name + " (" + options.outWidth + "x" + options.outHeight + ")");
		} else if (options.inJustDecodeBounds) {
			Log.i(TAG, prefix + " YogaBitmapLoader.getBitmapSize failure: " + name);
		} else {
			Log.i(TAG, prefix + " YogaBitmapLoader.getBitmap failure: " + name);
		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
	private static Bitmap getBitmapUnscaled(Activity activity, @DrawableRes int resId, BitmapFactory.Options options) {
		TypedValue value = new TypedValue();
		// Resolves the file of the mdpi variant. Decoding it as a stream applies no resource
		// density scaling.
		activity.getResources().getValueForDensity(resId, DisplayMetrics.DENSITY_MEDIUM, value, true);

		Bitmap bitmap = null;
		try {
            //noinspection deprecation
            InputStream inputStream = activity.getAssets().openNonAssetFd(value.assetCookie, value.string.toString()).createInputStream();
			try {
				bitmap = BitmapFactory.decodeStream(inputStream, null, options);
			} finally {
				inputStream.close();
			}
		} catch (IOException e) {
			// Do nothing, the caller falls back to decoding the resource.
		}

		return bitmap;
	}

	public static Bitmap getBitmap(Activity activity, @DrawableRes int resId, BitmapFactory.Options options) throws OutOfMemoryError {
		// A null options argument is replaced, so callers may pass null.
		if (options == null) options = new BitmapFactory.Options();

		Bitmap bitmap;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && YogaBitmapLoader.shouldPreventScaling(activity)) {
			bitmap = getBitmapUnscaled(activity, resId, options);
			// The unscaled result is accepted when it produced a bitmap or, for a bounds-only
			// request, a positive size. Otherwise the normal, density-scaled decode below is used.
			if (bitmap != null || (options.inJustDecodeBounds && options.outWidth > 0 && options.outHeight > 0)) return bitmap;
		}

		bitmap = BitmapFactory.decodeResource(activity.getResources(), resId, options);
		return bitmap;
	}

	public static Point getBitmapSize(Activity activity, @DrawableRes int resId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Because inJustDecodeBounds is set, no pixels are decoded; the result is read from
		// outWidth and outHeight.
		YogaBitmapLoader.getBitmap(activity, resId, options);
		return new Point(options.outWidth, options.outHeight);
	}
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void setInBitmap(BitmapFactory.Options options, Bitmap bitmap) {
        options.inBitmap = bitmap;
    }

	public static void setBackground(Activity activity, View view, @DrawableRes int resId) {
		YogaBitmapLoader.setImage(activity, view, resId, true);
	}

	public static void setImage(Activity activity, ImageView view, @DrawableRes int resId) {
		YogaBitmapLoader.setImage(activity, view, resId, false);
	}

	/**
	 * Before Honeycomb the bitmap is recycled explicitly. In every case the array slot is set to
	 * null so the caller no longer reuses it.
	 */
	@SuppressWarnings("deprecation")
	private static void recycleBitmap(Bitmap[] bitmapPtr) {
		if (bitmapPtr != null && bitmapPtr.length > 0 && bitmapPtr[0] != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				bitmapPtr[0].recycle();
			}
			bitmapPtr[0] = null;
		}
	}

	@SuppressWarnings("deprecation")
	private static void setImage(Activity activity, View view, @DrawableRes int resId, boolean setBackground) {
		Bitmap[] originalBitmap = new Bitmap[1];
		// The one-element array lets recycleBitmap and getDrawable clear the caller's reference to
		// the old bitmap.
		Drawable drawable = setBackground ? view.getBackground() : ((ImageView) view).getDrawable();
		if (drawable instanceof BitmapDrawable) {
			originalBitmap[0] = ((BitmapDrawable) drawable).getBitmap();
		}

		// The old drawable is detached before its bitmap may be recycled, so the view never draws
		// a recycled bitmap.
		if (setBackground) {
			view.setBackgroundDrawable(null);
		} else {
			((ImageView) view).setImageDrawable(null);
		}

		// Resource id 0 just clears the view.
		if (resId == 0) {
			recycleBitmap(originalBitmap);
		} else {
			// The slot is emptied here, so getDrawable starts without an old bitmap to reuse.
			recycleBitmap(originalBitmap);
			Drawable newDrawable = getDrawable(activity, resId, originalBitmap);
			if (setBackground) {
				view.setBackgroundDrawable(newDrawable);
			} else {
				((ImageView) view).setImageDrawable(newDrawable);
			}
		}
	}

	public static Drawable getDrawable(Activity activity, @DrawableRes int resId) {
		return YogaBitmapLoader.getDrawable(activity, resId, new Bitmap[1]);
	}

	/**
	 * Returns null when even the half-resolution decode runs out of memory.
	 */
	private static Drawable getDrawable(Activity activity, @DrawableRes int resId, Bitmap[] originalBitmap) {
		Drawable drawable = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Purgeable, input-shareable decoding lets older platforms release the pixel memory and
		// decode it again when needed.
		options.inPurgeable = true;
		options.inInputShareable = true;
		options.inSampleSize = 1;
		if (originalBitmap[0] != null) {
			Point size = YogaBitmapLoader.getBitmapSize(activity, resId);
			// The old bitmap is reused only when its size matches the new image exactly; otherwise
			// it is released before decoding.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && originalBitmap[0].getWidth() == size.x && originalBitmap[0].getHeight() == size.y) {
				YogaBitmapLoader.setInBitmap(options, originalBitmap[0]);
			} else {
				YogaBitmapLoader.recycleBitmap(originalBitmap);
			}
		}

		Bitmap bitmap = null;
		try {
			try {
				bitmap = YogaBitmapLoader.getBitmap(activity, resId, options);
			} catch (IllegalArgumentException e) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					YogaBitmapLoader.setInBitmap(options, null);
				}
				YogaBitmapLoader.recycleBitmap(originalBitmap);
				bitmap = YogaBitmapLoader.getBitmap(activity, resId, options);
			}
		} catch (OutOfMemoryError e1) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				YogaBitmapLoader.setInBitmap(options, null);
			}
			YogaBitmapLoader.recycleBitmap(originalBitmap);
			options.inSampleSize = 2;
			try {
				bitmap = YogaBitmapLoader.getBitmap(activity, resId, options);
			} catch (OutOfMemoryError e2) {
				bitmap = null;
				Log.e("YogaActivity", "OutOfMemoryError for image: " + activity.getResources().getResourceEntryName(resId) + " (permanent)");
			}
		}

		if (bitmap != null) {
			if (options.inSampleSize == 2) {
				// Halving the density makes BitmapDrawable draw the half-size bitmap at the
				// original size. For example, an 800x600 image at 320 dpi becomes 400x300 at 160
				// dpi.
				bitmap.setDensity(bitmap.getDensity() / 2);
			}
			drawable = new BitmapDrawable(activity.getResources(), bitmap);
		}

		return drawable;
	}

	/**
	 * Decodes at full size, or at half size after an out-of-memory error; a second out-of-memory
	 * error is not caught. With neither crop nor grayscale the decoded bitmap is returned as it
	 * is.
	 */
	public static Bitmap createStoreBackground(Context context, int resId, boolean crop, boolean grayscale) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;

		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeResource(context.getResources(), resId, options);
		} catch (OutOfMemoryError e) {
			options.inSampleSize = 2;
			bitmap = BitmapFactory.decodeResource(context.getResources(), resId, options);
		}

		if (crop || grayscale) {
			int originalCroppedWidth = bitmap.getWidth();
			int originalCroppedHeight = bitmap.getHeight();
			int croppingOffsetX = 0;
			int croppingOffsetY = 0;

			if (crop) {
				// Only import 70% of the vertical space.
				croppingOffsetY = originalCroppedHeight / 10;
				croppingOffsetX = 0;
				originalCroppedWidth = originalCroppedWidth - croppingOffsetX * 2;
				originalCroppedHeight = originalCroppedHeight - originalCroppedHeight * 3 / 10;
			}

			Bitmap newBitmap = Bitmap.createBitmap(originalCroppedWidth, originalCroppedHeight, bitmap.getConfig());

			Canvas canvas = new Canvas(newBitmap);
			Paint paint = new Paint();

			if (grayscale) {
				ColorMatrix colorMatrix = new ColorMatrix();
				// Saturation 0 removes all colour, giving a grayscale draw.
				colorMatrix.setSaturation(0);
				ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
				paint.setColorFilter(filter);
			}

			// The negative offset shifts the source up, so the first kept row lands at the top of
			// the new bitmap.
			canvas.drawBitmap(bitmap, -croppingOffsetX, -croppingOffsetY, paint);

			bitmap = newBitmap;
		}

		return bitmap;
	}
}
