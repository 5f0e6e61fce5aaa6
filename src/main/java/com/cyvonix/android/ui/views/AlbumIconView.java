/*
 * Shows an album thumbnail from the shared ImageCache, with a placeholder until the cached image
 * is ready. setAlbum asks the cache for a URL sized to this view, registers for cache updates and
 * shows whatever the cache holds now. When that URL arrives, onImageCacheUpdated swaps in the
 * image and unregisters. Detaching clears the drawables and unregisters if the view is still
 * waiting.
 */
package com.cyvonix.android.ui.views;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.cyvonix.android.ui.ImageCache;
import com.cyvonix.android.ui.R;
import com.cyvonix.android.utils.UIUtils;
import com.cyvonix.common.data.Album;

public class AlbumIconView extends ImageView implements ImageCache.Listener {
	private Album album;
	private BitmapDrawable albumCover;
	private int dimensions;
	private String url;
	private boolean listeningForImageLoad;

	/**
	 * Decoded on the first construction and then shared by every instance.
	 */
	private static BitmapDrawable shadow;
	private static BitmapDrawable defaultIcon;

	public AlbumIconView(Context context) {
		super(context);
		UIUtils.setDIPPadding(this, 1, 1, 1, 1);

		if (shadow == null) {
			shadow = new BitmapDrawable(BitmapFactory.decodeResource(getResources(),
					R.drawable.generic_shadow));
		}

		if (defaultIcon == null) {
			defaultIcon = new BitmapDrawable(BitmapFactory.decodeResource(getResources(),
					R.drawable.icn_album_placeholder));
			defaultIcon.setFilterBitmap(false);
			defaultIcon.setDither(false);
		}

		setBackgroundDrawable(shadow);
		setImageDrawable(defaultIcon);

		// The 49 dip size both caps the view and is the size requested from the cache in setAlbum.
		dimensions = UIUtils.dipToPixel(49.0f);

		setMaxWidth(dimensions);
		setMaxHeight(dimensions);
		setScaleType(ImageView.ScaleType.FIT_CENTER);
	}

	public void setAlbum(Album album) {
		this.album = album;

		url = ImageCache.getInstance().urlForModel(album, dimensions, dimensions);

		ImageCache.getInstance().addListener(this);
		listeningForImageLoad = true;

		albumCover = ImageCache.getInstance().get(url, defaultIcon);
		setImageDrawable(albumCover);

	}

	@Override
	public void onImageCacheUpdated(String url) {
		// Updates for other URLs, or any that arrive before an album is set, are ignored.
		if (this.album == null || this.url == null || !this.url.equals(url)) {
			return;
		}

		albumCover = ImageCache.getInstance().get(url, defaultIcon);
		setImageDrawable(albumCover);

		ImageCache.getInstance().removeListener(this);
		listeningForImageLoad = false;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		setBackgroundDrawable(null);
		setImageDrawable(null);

		if (listeningForImageLoad) {
			ImageCache.getInstance().removeListener(this);
		}
	}
}
