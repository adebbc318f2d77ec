/*
 * Loads bitmaps for ImageViews on a shared two-thread pool and sets them from the main thread.
 * loadImage tries the optional memory cache, records what the view now wants and shows the
 * placeholder. A worker then waits out any pause, calls processBitmap and posts the result back,
 * where it is cached and shown only if the view still wants it. decodeSampledBitmapFromDescriptor
 * helps a subclass decode at reduced size.
 */
package com.dradetro.contactslist.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.FileDescriptor;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images into ImageViews off the main thread. Subclasses say how one image is made from
 * its data in processBitmap.
 */
public abstract class ImageLoader {
	/**
	 * Static, so every loader shares it and at most two images are made at once.
	 */
	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);

	private final Context mContext;
	private final int mImageSize;
	/**
	 * Results are posted through this so the cache, mRequests and the views are touched on the
	 * main thread.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	// The data each view was last asked to show; read and written on the main thread only.
	private final Map<ImageView, Object> mRequests = new WeakHashMap<ImageView, Object>();
	private final Object mPauseWorkLock = new Object();
	private boolean mPauseWork = false;
	private Bitmap mLoadingBitmap;
	/**
	 * Null until addImageCache is called, and loadImage skips the cache while it is null.
	 */
	private LruCache<String, Bitmap> mMemoryCache;

	public ImageLoader(Context context, int imageSize) {
		mContext = context;
		mImageSize = imageSize;
	}

	public int getImageSize() {
		return mImageSize;
	}

	/** Makes the bitmap for the given data on a background thread; null where there is none. */
	protected abstract Bitmap processBitmap(Object data);

	/** The image shown while an image loads, and where none comes back. */
	public void setLoadingImage(int resId) {
		mLoadingBitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
	}

	/**
	 * Keeps loaded images in memory, in the given share of the app's memory. This loader keeps no
	 * images on disk, so the disk cache folder is unused and may be null.
	 */
	public void addImageCache(String diskCacheDirectoryName, float memCacheSizePercent) {
		// Capacity is in kilobytes, matching sizeOf: 0.1 of a 64 MiB heap gives 6554.
		int kilobytes = Math.round(memCacheSizePercent * Runtime.getRuntime().maxMemory() / 1024);
		mMemoryCache = new LruCache<String, Bitmap>(kilobytes) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// At least 1 so tiny bitmaps still count: 10×10 ARGB_8888 is 400 bytes, which is 0
				// KB and is counted as 1.
				return Math.max(1, bitmap.getByteCount() / 1024);
			}
		};
	}

	/** Shows the image for data in the view: at once where it is cached, else once it is loaded. */
	public void loadImage(final Object data, final ImageView imageView) {
		final String key = String.valueOf(data);
		Bitmap cached = mMemoryCache == null ? null : mMemoryCache.get(key);
		// Recorded even on a cache hit, so a slower load of older data for this view is not shown
		// over it.
		mRequests.put(imageView, data);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		imageView.setImageBitmap(mLoadingBitmap);
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				synchronized (mPauseWorkLock) {
					// The loop rechecks the flag after each wake, since pausing can be turned back
					// on before the worker runs.
					while (mPauseWork) {
						try {
							mPauseWorkLock.wait();
						} catch (InterruptedException e) {
							return;
						}
					}
				}
				final Bitmap bitmap = processBitmap(data);
				// With no bitmap nothing is posted, and the view keeps the placeholder.
				if (bitmap == null) return;
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						// Cached even when the view has moved on, so the next request for this
						// data is a hit.
						if (mMemoryCache != null) mMemoryCache.put(key, bitmap);
						// A recycled view may show other data by now.
						if (data.equals(mRequests.get(imageView))) imageView.setImageBitmap(bitmap);
					}
				});
			}
		});
	}

	/** While true, background loads wait; false lets them go on. */
	public void setPauseWork(boolean pauseWork) {
		synchronized (mPauseWorkLock) {
			mPauseWork = pauseWork;
			if (!pauseWork) mPauseWorkLock.notifyAll();
		}
	}

	/**
	 * Decodes the image with the largest power-of-two sample size that keeps both of its sides at
	 * or above the size asked.
	 */
	public static Bitmap decodeSampledBitmapFromDescriptor(FileDescriptor fileDescriptor, int reqWidth,
			int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
		int inSampleSize = 1;
		// Example: 1000×600 asked at 100×200 doubles to 2 (500×300), then stops because the next
		// halving would leave 150 rows, under 200.
		while (options.outWidth / (inSampleSize * 2) >= reqWidth
				&& options.outHeight / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
	}
}
