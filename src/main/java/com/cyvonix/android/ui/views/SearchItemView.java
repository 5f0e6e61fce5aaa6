/*
 * Search result row whose detail line is built per type: an album count for artists, creator and
 * release year for albums, creator and album for songs. Rows that can neither stream nor sample
 * are drawn in faded colours.
 */
package com.cyvonix.android.ui.views;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;

import com.cyvonix.common.data.Album;
import com.cyvonix.common.data.Artist;
import com.cyvonix.common.data.Song;
import com.cyvonix.common.data.SongSourceModel;
import com.cyvonix.common.utils.StringHelper;

public class SearchItemView extends SongSourceItemView<SongSourceModel> {

	public SearchItemView(Context c) {
		super(c);
		this.layout(c);
	}

	@Override
	public void setModel(SongSourceModel model) {
		super.setModel(model);
		textView.setText(model.getName());

		// Other model types keep this empty string, so their detail line is cleared.
		String format = "";

		if (model instanceof Artist) {
			format = StringHelper.pluralize(((Artist) model).getAlbumIDs().length, "album");
		} else if (model instanceof Album) {
			// For example, an album by Sam from 2004 renders as "Album by <b>Sam</b> - 2004".
			format = String.format("Album by <b>%s</b> - %d", h(model.getCreator()), ((Album) model).getReleaseYear());
		} else if (model instanceof Song) {
			format = String.format("Song by <b>%s</b> - %s", h(model.getCreator()), h(((Song) model).getAlbum()));
		}
		detailTextView.setText(Html.fromHtml(format));

        if (!model.canStream() && !model.canSample()) {
            // The top byte of these ARGB colours is 0x33, so both lines are drawn mostly
            // transparent.
            textView.setTextColor(0x33333333);
            detailTextView.setTextColor(0x33a1abb2);
        }
	}
	
	private static String h(String s) { return TextUtils.htmlEncode(s); }
}
