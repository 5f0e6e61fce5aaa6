/*
 * List row for a single song, with a non-read-only offline indicator and a progress bar. It sets
 * the title and creator text and the stream-dependent text colours, then refreshes the indicator
 * from the offline store.
 */
package com.cyvonix.android.ui.views;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;

import com.cyvonix.common.data.Song;
import com.cyvonix.common.utils.Log;

public class SongItemView extends SongSourceItemView<Song> {
	public SongItemView(Context c) {
		super(c);
		
		addOfflineIndicator(false);
		addOfflineProgressBar();
		detailTextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		
		layout(c);
	}
	
	@Override
    public void setModel(Song model) {
        super.setModel(model);
        textView.setText(model.getName());
        detailTextView.setText(model.getCreator());

        // update sets visibility from the session state, and the block below overrides it, so this
        // call has to stay first.
        offlineIndicator.update(model);

        boolean stream = model.canStream() || model.canSample();
        setTextColours(stream);

        if (!model.canSyncOffline()) {
            Log.info("SongItemView", "Not a syncable model, hiding offline indicator");
            // INVISIBLE rather than GONE keeps the indicator's space in the row.
            offlineIndicator.setVisibility(View.INVISIBLE);
        } else{
            offlineIndicator.setVisibility(View.VISIBLE);
        }
    }
}
