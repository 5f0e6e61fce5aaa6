/*
 * Exposes the song source model that a view displays.
 */
package com.cyvonix.android.ui.views;

import com.cyvonix.common.data.SongSourceModel;

public interface ModelView {
	public SongSourceModel getModel();
}
