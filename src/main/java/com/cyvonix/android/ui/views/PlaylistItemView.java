/*
 * List row for a playlist, with its name above the creator shown in bold and a clickable offline
 * indicator that asks before removing items in state "d".
 */
package com.cyvonix.android.ui.views;

import android.content.Context;
import android.graphics.Typeface;

import com.cyvonix.common.data.Playlist;

public class PlaylistItemView extends SongSourceItemView<Playlist> {
	public PlaylistItemView(Context c) {
		super(c);
		detailTextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		// Added before layout(c), so the indicator exists when the row is laid out.
		addOfflineIndicator(false, true); 
		layout(c);
	}

	@Override
	public void setModel(Playlist model) {
		super.setModel(model);
		this.modelKey = model.getKey();
		textView.setText(model.getName());
		detailTextView.setText(model.getCreator());
	}

}
