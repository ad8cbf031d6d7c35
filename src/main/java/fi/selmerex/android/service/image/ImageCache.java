/*
 * Keeps bitmaps in one shared in-memory LRU cache keyed by URL string, with a budget of an eighth
 * of the heap limit counted in kilobytes. Before HONEYCOMB_MR1 no cache is built, so addImage
 * drops every bitmap and getImage returns null. getInstance creates the instance on first call.
 */
package fi.selmerex.android.service.image;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.util.LruCache;

public class ImageCache {
	private static final String TAG = "ImageCache";
	private static ImageCache instance = null;
	private final LruCache<String, Bitmap> memoryCache;

	
	private ImageCache() {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
			memoryCache = null;
		} else {
			// Heap limit in kilobytes, e.g. a 64 MB limit gives 65536, so cacheSize is 8192.
			final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

			// Use 1/8th of the available memory for this memory cache.
			final int cacheSize = maxMemory / 8;

			memoryCache = new LruCache<String, Bitmap>(cacheSize) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					// Each bitmap's weight is its byte count divided by 1024, so a bitmap under
					// 1024 bytes weighs 0.
					int size;
					
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				        size = kitkatSize(bitmap);
				    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
				        size = honeycombSize(bitmap);
				    } else {
				        size = bitmap.getRowBytes() * bitmap.getHeight();
				    }
					
					// Size in kilobytes, matching the cache size unit
					return size / 1024;
				}
			};
		}
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private int kitkatSize(Bitmap bm) { return bm.getAllocationByteCount(); }
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private int honeycombSize(Bitmap bm) { return bm.getByteCount(); }
	

	public static ImageCache getInstance() {
		if (instance == null) {
			instance = new ImageCache();
		}

		return instance;
	}

	public void addImage(String url, Bitmap bitmap) {
		// The first bitmap stored for a URL is kept; a later add with the same URL is ignored.
		if (memoryCache != null && getImage(url) == null)
			memoryCache.put(url, bitmap);
	}

	public Bitmap getImage(String url) {
		Bitmap bm = null;

		if (memoryCache != null)
			bm = memoryCache.get(url);

		return bm;
	}

}
