package com.calvibex.unbuencafe;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

/**
 * Memory cache of the gallery's decoded thumbnails, shared by the whole app.
 */
public final class ThumbnailCache {

	private static ThumbnailCache instance = null;

	private final LruCache<String, BitmapDrawable> cache;

	private ThumbnailCache(final int maxBytes) {
		this.cache = new LruCache<String, BitmapDrawable>(maxBytes) {
			@Override
			protected int sizeOf(final String key, final BitmapDrawable thumbnail) {
				return thumbnail.getBitmap().getByteCount();
			}
		};
	}

	/**
	 * @return the cache, which takes an eighth of the app's memory.
	 */
	public static synchronized ThumbnailCache getInstance(final Context context) {
		if (instance == null) {
			final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			instance = new ThumbnailCache(activityManager.getMemoryClass() * 1024 * 1024 / 8);
		}
		return instance;
	}

	/**
	 * @return the cached thumbnail for the key, or null after starting the task that loads it.
	 */
	public BitmapDrawable getThumbnail(final String key, final ThumbnailLoadTask loadTask) {
		final BitmapDrawable thumbnail = cache.get(key);
		if (thumbnail == null) {
			loadTask.execute();
		}
		return thumbnail;
	}

	void putThumbnail(final String key, final BitmapDrawable thumbnail) {
		cache.put(key, thumbnail);
	}
}
