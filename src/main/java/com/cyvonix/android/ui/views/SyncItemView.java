/*
 * Adds a queue row that always reports showSyncHintText as true and, for an Album model, rewrites
 * the detail line with the bold artist name and a song count.
 */
package com.cyvonix.android.ui.views;

import android.content.Context;
import android.text.Html;

import com.cyvonix.common.data.Album;
import com.cyvonix.common.data.SongSourceModel;
import com.cyvonix.common.utils.StringHelper;

public class SyncItemView extends QueueItemView {


    public SyncItemView(Context context) {
        super(context, true, true);

    }

    @Override
    protected boolean showSyncHintText() {
        return true;
    }

    @Override
    public void setModel(SongSourceModel model) {
        super.setModel(model);

        if(model instanceof Album) {
            Album a = (Album)model;
            // This runs after super.setModel, so for albums it overrides any detail text the
            // superclass set.
            detailTextView.setText(Html.fromHtml("Album by <b>" + h(a.getArtist()) + "</b>" + " - " + StringHelper.pluralize(a.getLength(), "song")));
        }
    }
}
