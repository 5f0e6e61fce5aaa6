/*
 * List row for an album showing its name, song count and thumbnail, with a clickable offline
 * indicator that is hidden for albums that can't sync offline.
 */
package com.cyvonix.android.ui.views;

import android.content.Context;
import android.view.View;

import com.cyvonix.common.data.Album;
import com.cyvonix.common.utils.Log;
import com.cyvonix.common.utils.StringHelper;

public class AlbumItemView extends SongSourceItemView<Album> {
	public AlbumItemView(Context context) {
		super(context);
		imageView = new AlbumIconView(context);
		imageView.setId(id++);
		this.addOfflineIndicator(false);
		layout(context);
	}

	@Override
	public void setModel(Album model) {
		super.setModel(model);
        // Replaces the key the base class set, so offline-store change events are matched against
        // the album's plain key.
        this.modelKey = model.getPlainKey();
		textView.setText(model.getName());
		detailTextView.setText(StringHelper.pluralize(model.getLength(), "song"));
		((AlbumIconView) imageView).setAlbum(model);

		if (!model.canSyncOffline()) {
			Log.info("AlbumItemView", "Not a syncable model, hiding offline indicator");
			// INVISIBLE rather than GONE keeps the indicator's space.
			offlineIndicator.setVisibility(View.INVISIBLE);
		} else {
			offlineIndicator.setVisibility(View.VISIBLE);
		}
	}
}
