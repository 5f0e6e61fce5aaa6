/*
 * List row showing an artist's name with a read-only offline indicator, always laid out as
 * landscape because isLandscape returns true.
 */
package com.cyvonix.android.ui.views;

import android.content.Context;

import com.cyvonix.common.data.Artist;

public class ArtistItemView extends SongSourceItemView<Artist> {
	public ArtistItemView(Context context) {
		super(context);
		oneLineWhenLandscape = true;
		this.addOfflineIndicator(true);
		layout(context);
	}

	@Override
	public void setModel(Artist artist) {
		super.setModel(artist);
		textView.setText(artist.getName());
	}

    @Override
    protected boolean isLandscape() {
    	return true;
    }
}
