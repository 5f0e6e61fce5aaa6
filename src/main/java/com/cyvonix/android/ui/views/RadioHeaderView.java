/*
 * Header for a radio station's song list, showing its name, a fixed radio title and a pluralized
 * song count, with a read-only offline indicator.
 */
package com.cyvonix.android.ui.views;

import android.content.Context;

import com.cyvonix.android.ui.R;
import com.cyvonix.common.data.Radio;
import com.cyvonix.common.utils.StringHelper;

public class RadioHeaderView extends SongListHeaderView<Radio> {
	public RadioHeaderView(Context c) {
		// true sets showSyncReadOnly in SongListHeaderView, which passes it to
		// addOfflineIndicator.
		super(c, true);
		this.layout(c);
	}

	@Override
	public void setModel(Radio model) {
		super.setModel(model);
		firstLineText.setText(model.getName());
		secondLine.setText(R.string.radio_title);
		thirdLine.setText(StringHelper.pluralize(model.getLength(), "song"));
	}
}
