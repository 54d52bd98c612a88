package com.pelvevik.yoga.view.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.os.AsyncTaskCompat;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

public class BitmapLoader {
	private static final String TAG = "BitmapLoader";

	/**
	 * @see #decodeResourceForDensity(android.content.res.Resources, int, int, android.graphics.BitmapFactory.Options)
	 */
	public static Bitmap decodeResourceForDensity(Resources resources, int id, int density) {
		return decodeResourceForDensity(resources, id, density, null);
	}

	/**
	 * Same as {@link android.graphics.BitmapFactory#decodeResource(android.content.res.Resources, int, android.graphics.BitmapFactory.Options)},
	 * but takes a density as parameter. Useful to load a bitmap for a higher density.
	 */
	public static Bitmap decodeResourceForDensity(Resources resources, int id, int density, @Nullable BitmapFactory.Options opts) {
		Bitmap bmp;
		// getValueForDensity needs API 15. A density of 0 means "no override" and takes the
		// ordinary decodeResource path.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && density > 0) {
			TypedValue value = new TypedValue();
			resources.getValueForDensity(id, density, value, true);

			bmp = null;
			try {
				// Opening the file picked for that density and decoding it as a plain stream skips
				// the density scaling decodeResource applies. The bitmap keeps the file's own
				// pixel size.
				InputStream is = resources.getAssets().openNonAssetFd(value.assetCookie, value.string.toString()).createInputStream();
				try {
					bmp = BitmapFactory.decodeStream(is, null, opts);
				} finally {
					is.close();
				}
			} catch (IOException | OutOfMemoryError e) {
				Log.i(TAG, "decodeResourceForDensity", e);
			}
		} else {
			bmp = BitmapFactory.decodeResource(resources, id, opts);
		}
		return bmp;
	}

	private static final class BitmapId {
		public final int resourceId;
		public final int density;

		public BitmapId(int resourceId, int density) {
			this.resourceId = resourceId;
			this.density = density;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			BitmapId bitmapId = (BitmapId) o;

			if (resourceId != bitmapId.resourceId) return false;
			return density == bitmapId.density;

		}

		@Override
		public int hashCode() {
			int result = resourceId;
			result = 31 * result + density;
			return result;
		}
	}

	/**
	 * Marks an ImageView as waiting for the bitmap with this id.
	 */
	private static class AsyncDrawable extends BitmapDrawable {
		private final BitmapId bitmapId;

		public AsyncDrawable(Resources res, Bitmap bitmap, BitmapId bitmapId) {
			super(res, bitmap);
			this.bitmapId = bitmapId;
		}

		public BitmapId getBitmapId() {
			return bitmapId;
		}
	}

	private final Context context;
	private final LruCache<BitmapId, Bitmap> cache;
	private final Map<BitmapId, BitmapLoader.BitmapWorkerTask> tasks;

	public BitmapLoader(Context context) {
		this.context = context;
		this.tasks = new HashMap<>();

		int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		// Use 1/4 of the memory class for this memory cache.
		int cacheSize = 1024 * 1024 * memClass / 4;

		this.cache = new LruCache<BitmapId, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(BitmapId key, Bitmap value) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) return value.getAllocationByteCount();
				else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) return value.getByteCount();
				else return value.getRowBytes() * value.getHeight();
			}
		};
	}

	public void load(ImageView imageView, int resId) {
		loadForDensity(imageView, resId, 0);
	}

	public void loadForDensity(ImageView imageView, int resId, int density) {
		// On API 10 and below, loading is synchronous with no cache or task.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) imageView.setImageResource(resId);
		else if (resId == 0) imageView.setImageDrawable(null);
		else {
			BitmapId bitmapId = new BitmapId(resId, density);
			Drawable curDrawable = imageView.getDrawable();
			if (curDrawable instanceof AsyncDrawable && bitmapId.equals(((AsyncDrawable)curDrawable).getBitmapId())) {
				// already loading for this image, nothing to do
			} else {
				// This must run before the placeholder below replaces the drawable. cancelLoad
				// finds the old task through the current AsyncDrawable and could no longer detach
				// this view from it.
				cancelLoad(imageView);

				// check if the bitmap is immediately available in the cache
				Bitmap bitmap = cache.get(bitmapId);
				if (bitmap != null) {
					// cache contains bitmap, so just show it
					imageView.setImageBitmap(bitmap);
				} else {
					// set a loading drawable
					imageView.setImageDrawable(new AsyncDrawable(context.getResources(), null, bitmapId));

					// get the task, and add the imageview to its list, or create a new task
					BitmapWorkerTask task = tasks.get(bitmapId);
					// Only one task runs per BitmapId; every view waiting for the same id joins
					// it. The tasks map is a plain HashMap, so it is only touched from the main
					// thread, where onPostExecute also runs.
					if (task != null) task.addImageView(imageView);
					else {
						// load it in another background thread
						BitmapWorkerTask newTask = new BitmapWorkerTask(context, bitmapId, imageView);
						try {
							AsyncTaskCompat.executeParallel(newTask);
						} catch (RejectedExecutionException e) {
							// Fallback when the parallel executor rejects the task: a new task, as the
							// rejected one already counts as running, goes to the default executor
							// through execute(), which is serial on API 11 and later.
							new BitmapWorkerTask(context, bitmapId, imageView).execute();
						}
					}
				}
			}
		}
	}

	/** Displays the image from the cache without deferring to a background task. The image view is left unchanged
	 * if the image is not in the cache.
	 * @return true if the image was shown from the cache or resId is 0, false otherwise
	 */
	public boolean loadFromCache(ImageView imageView, int resId) { return loadFromCacheForDensity(imageView, resId, 0); }

	public boolean loadFromCacheForDensity(ImageView imageView, int resId, int density) {
		boolean result;
		if (resId == 0) {
			imageView.setImageDrawable(null);
			result = true;
		} else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) result = false;
		else {
			BitmapId bitmapId = new BitmapId(resId, density);

			// check if the bitmap is immediately available in the cache
			Bitmap bitmap = cache.get(bitmapId);
			if (bitmap != null) {
				// cache contains bitmap
				imageView.setImageBitmap(bitmap);
				result = true;
			} else {
				result = false;
			}
		}
		return result;
	}

	public void cancelLoad(ImageView imageView) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Drawable curDrawable = imageView.getDrawable();
			if (curDrawable instanceof AsyncDrawable) {
				BitmapId id = ((AsyncDrawable) curDrawable).getBitmapId();
				BitmapWorkerTask task = tasks.get(id);
				if (task != null) task.removeImageView(imageView);
			}
		}
	}

	private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
		private final Context context;
		private final BitmapId bitmapId;

		private final List<WeakReference<ImageView>> imageViews;

		public BitmapWorkerTask(Context context, BitmapId bitmapId, ImageView imageView) {
			this.imageViews = new ArrayList<>();

			this.context = context;
			this.bitmapId = bitmapId;
			addImageView(imageView);

			// The task registers itself before it is executed, so a second load for the same id in
			// the meantime joins it.
			BitmapLoader.this.tasks.put(bitmapId, this);
		}

		public void addImageView(ImageView imageView) { imageViews.add(new WeakReference<>(imageView)); }

		public void removeImageView(ImageView imageView) {
			Iterator<WeakReference<ImageView>> i = imageViews.iterator();
			while (i.hasNext()) {
				WeakReference<ImageView> imageViewReference = i.next();
				ImageView thisImageView = imageViewReference.get();
				if (thisImageView == null || thisImageView == imageView) i.remove();
			}

			// When the last view detaches, the task is cancelled and dropped, so a later load for
			// this id starts a fresh task.
			if (imageViews.isEmpty()) {
				cancel(true);
				BitmapLoader.this.tasks.remove(bitmapId);
			}
		}

		/** The returned bitmap can be null, which indicates to {@link #onPostExecute(Bitmap)} that no substitution should be attempted. */
		@Override
		protected Bitmap doInBackground(Void... params) {
			return decodeResourceForDensity(context.getResources(), bitmapId.resourceId, bitmapId.density);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// Removed first, so any later load either hits the cache or starts a new task. A
			// cancelled task leaves a newer task for the same id in place.
			if (BitmapLoader.this.tasks.get(bitmapId) == this) BitmapLoader.this.tasks.remove(bitmapId);

			if (bitmap != null) {
				BitmapLoader.this.cache.put(bitmapId, bitmap);

				for (WeakReference<ImageView> imageViewReference : imageViews) {
					ImageView imageView = imageViewReference.get();
					if (imageView != null) {
						// final sanity check: only assign it if we still expect to assign a bitmap here
						Drawable curDrawable = imageView.getDrawable();
						// A view may have been reassigned to another id or to a cached bitmap
						// since it joined. Only views still showing this id's placeholder get the
						// bitmap.
						if (curDrawable instanceof AsyncDrawable && bitmapId.equals(((AsyncDrawable) curDrawable).getBitmapId())) {
							imageView.setImageBitmap(bitmap);
						}
					}
				}
			}
		}

		@Override
		protected void onCancelled(Bitmap bitmap) {
			// cancel has been called on task, pass a null bitmap so nothing is cached or assigned
			onPostExecute(null);
		}
	}
}
