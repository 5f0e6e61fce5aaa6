/*
 * Header for a playlist's song list that fills the three text lines of SongListHeaderView with the
 * name, the creator and a pluralized song count.
 */
package com.cyvonix.android.ui.views;

import android.content.Context;

import com.cyvonix.common.data.Playlist;
import com.cyvonix.common.utils.StringHelper;

public class PlaylistHeaderView extends SongListHeaderView<Playlist> {
	public PlaylistHeaderView(Context c) {
		super(c);
		this.layout(c);
	}

	@Override
	public void setModel(Playlist model) {
		super.setModel(model);
		firstLineText.setText(model.getName());
		secondLine.setText(model.getCreator());
		thirdLine.setText(StringHelper.pluralize(model.getLength(), "song"));
	}
}
