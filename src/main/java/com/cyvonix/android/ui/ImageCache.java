/*
 * Keeps an in-memory cache of decoded artwork keyed by image URL, filled from ImageStore. On a
 * miss, get asks the store to fetch the bytes and returns the caller's default. The store later
 * calls imageLoaded, which decodes the bytes, caches the drawable and passes the URL to every
 * registered Listener so views can ask again. urlForModel builds those URLs, rounding requested
 * sizes to a fixed set, or to two sizes when the session is offline. The instance and the size
 * table are static and shared by all callers.
 */
package com.cyvonix.android.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.cyvonix.common.data.SongSourceModel;
import com.cyvonix.common.local.ImageStore;
import com.cyvonix.common.net.Session;
import com.cyvonix.common.utils.ImageServerHelper;
import com.cyvonix.common.utils.ListenerSet;
import com.cyvonix.common.utils.Log;
import com.cyvonix.common.utils.WeakHashtable;

import java.util.HashMap;
import java.util.Hashtable;

public class ImageCache implements ImageStore.Listener {

	public static interface Listener {
		public void onImageCacheUpdated(String url);
	}
	
	private static final String TAG = "ImageCache";
	private final WeakHashtable /* of String, BitmapDrawable */ cache;
	private final ImageStore store;
	private Resources resources = null;
	private Session session;
	
	public static final int SIZE_SMALL = 80;
	public static final int SIZE_LARGE = 320;
	/**
	 * Ascending on purpose: urlForModel takes the first entry larger than the request.
	 */
	private static int[] preferredSizes = { 35, 40, 45, 48, 50, 75, 80, 100, 132, 170, 172, 180, 200, 250, 320, 640 };
	/**
	 * Maps a requested dimension to its rounded size. Widths and heights share this one table.
	 */
	private static HashMap<Integer, Integer> dimensionMap = new HashMap<Integer, Integer>(10);

	private ListenerSet listeners;
	
    private static final BitmapFactory.Options bitmapOptionsCache = new BitmapFactory.Options();
    private static final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
	
	private static ImageCache instance;
	
	/**
	 * The first non-null Resources is kept and never replaced, even if the instance was created
	 * earlier by the no-argument getInstance.
	 */
	public synchronized static ImageCache getInstance(Resources resources)
	{
		if (instance == null) {
			instance = new ImageCache(resources);
		}
		if (instance.resources == null && resources != null)
			instance.resources = resources;
		return instance;		
	}
	
	public synchronized static ImageCache getInstance()
	{
		if (instance == null) {
			instance = new ImageCache();
		}
		return instance;
	}
	
	
	private ImageCache()
	{
        bitmapOptionsCache.inPreferredConfig = Bitmap.Config.RGB_565;
        bitmapOptionsCache.inDither = false;

        bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        bitmapOptions.inDither = false;

		cache = new WeakHashtable(100);
		store = ImageStore.getInstance();
		session = Session.getInstance();
		listeners = new ListenerSet();
	}
	
	private ImageCache(Resources resources)
	{
		this();
		this.resources = resources;
	}

	public String urlForModel(SongSourceModel model, int width, int height)
	{
		// Offline, only width picks the size: 50 gives 80x80 and 100 gives 320x320, whatever the
		// height.
		if (session.isOffline()) {
			// set either small or large image size if offline
			if (width <= SIZE_SMALL) {
				width = height = SIZE_SMALL;
			} else {
				width = height = SIZE_LARGE;
			}
		} else {
			// Rounds up to the first preferred size strictly larger, so 60 becomes 75 and 80
			// becomes 100. A value of 640 or more finds no larger size, stays as given and is not
			// stored in the map.
			if (!dimensionMap.containsKey(width)) {
				for (int size : preferredSizes) {
					if (size > width) {
						dimensionMap.put(width, size);
						width = size;
						break;
					}
				}
			} else {
				width = dimensionMap.get(width).intValue();
			}
			
			if (!dimensionMap.containsKey(height)) {
				for (int size : preferredSizes) {
					if (size > height) {
						dimensionMap.put(height, size);
						height = size;
						break;
					}
				}
			} else {
				height = dimensionMap.get(height).intValue();
			}
		}
		
		Hashtable <String, String> params = new Hashtable<String, String>();
		params.put("w", width+"");
		params.put("h", height+"");
		
		return ImageServerHelper.toImageServerUrl(model.getIconURL(), params);
	}
	
	/**
	 * On a miss, returns defaultImage and, for a non-null url, starts a store request with this
	 * cache as listener, passing immediate straight through. Callers learn of the result through
	 * Listener and call get again.
	 */
	public synchronized BitmapDrawable get(String url, BitmapDrawable defaultImage, boolean immediate)
	{
		BitmapDrawable drawable;
		if (cache.containsKey(url)) {
			drawable = (BitmapDrawable)cache.get(url);
		} else {
			// Not in the cache, go load it
			if (url != null) {
				store.get(url, this, immediate);
			}
			drawable = defaultImage;
		}
		return drawable;
	}
	
	public synchronized BitmapDrawable get(String url, BitmapDrawable defaultImage)
	{
		return get(url, defaultImage, true);
	}
	
	public synchronized void remove(String url)
	{
		cache.remove(url);
	}
	
	private ListenerSet.Action notifyNewItem = new ListenerSet.Action()
	{
		public void apply(Object listener, Object data) throws Exception
		{
			((Listener) listener).onImageCacheUpdated((String) data);
		}
	};
	
	/**
	 * Runs under the cache lock, so listeners are notified while it is held. With resources the
	 * drawable takes the screen density; without them the single-argument constructor uses the
	 * default density.
	 */
	public synchronized void imageLoaded(String url, byte[] bytes)
	{
		Log.info(TAG, "Finished loading " + url);
		
		Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		
		BitmapDrawable d;
		if (resources != null) {
			d = new BitmapDrawable(resources, b);
		} else {
			d = new BitmapDrawable(b);
		}

		cache.put(url, d);
		listeners.apply(notifyNewItem, url);
	}
	
	public void addListener(Listener listener)
	{
		listeners.addListener(listener);
	}
	
	public void removeListener(Listener listener)
	{
		listeners.removeListener(listener);
	}

	/**
	 * Failures are only logged and nothing is cached, so a later get for the url asks the store
	 * again.
	 */
	public void imageLoadFailed(String url)
	{
		Log.error(TAG, "Failed to load " + url);
	}
	
}
