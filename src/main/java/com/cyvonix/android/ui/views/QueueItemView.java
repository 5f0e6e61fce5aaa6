/*
 * List row for any song source in a queue. The detail line is built as HTML, choosing a template
 * by the model's runtime type: album, playlist or song. User-supplied names are HTML-escaped
 * before they are placed between bold tags.
 */
package com.cyvonix.android.ui.views;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;

import com.cyvonix.common.data.Album;
import com.cyvonix.common.data.Playlist;
import com.cyvonix.common.data.Song;
import com.cyvonix.common.data.SongSourceModel;
import com.cyvonix.common.utils.Log;
import com.cyvonix.common.utils.StringHelper;

public class QueueItemView extends SongSourceItemView<SongSourceModel> {

    private final static String TAG = "QueueItemView";
    
    public QueueItemView(Context c) {
        this(c, false, false);
    }
    
    /**
     * The indicator and the optional progress bar must be added before layout(c) so they are
     * included in the laid-out row.
     */
    public QueueItemView(Context c, boolean showProgressBar, boolean confirmOnPendingRemoval) {
        super(c);
        addOfflineIndicator(false, confirmOnPendingRemoval);
        if(showProgressBar){
            addOfflineProgressBar();
        }
        layout(c);
    }
    
    /**
     * Escapes HTML special characters, so an artist name containing "<" shows as text instead of
     * breaking the Html.fromHtml markup.
     */
    protected static String h(String s) { return TextUtils.htmlEncode(s); }


    @Override
    public void setModel(SongSourceModel model) {
        super.setModel(model);
        textView.setText(model.getName());
        
        if(model instanceof Album){
            Album a = (Album)model;
            detailTextView.setText(Html.fromHtml("Album by <b>"+h(a.getArtist())+"</b>"));
        }else if(model instanceof Playlist){
            Playlist p = (Playlist)model;
            // For example, a playlist by Sam with 3 songs reads "Playlist by Sam - " followed by
            // StringHelper.pluralize(3, "song").
            detailTextView.setText(Html.fromHtml("Playlist by <b>"+h(p.getCreator())+"</b> - "+StringHelper.pluralize(p.getLength(), "song")));
        }else if(model instanceof Song){
            Song s = (Song)model;
            detailTextView.setText(Html.fromHtml("Song by <b>"+h(s.getArtist())+"</b>"));
        }else{
            // Any other type leaves the detail text set by an earlier bind, since this branch only
            // logs.
            Log.error(TAG, "Unable to set model for source: "+ model + ", of type: "+model.getType());
        }
    }
}
