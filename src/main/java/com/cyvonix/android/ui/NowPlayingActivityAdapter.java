/*
 * Adds a now-playing bar to any activity that has a view with id nowplayingnotifier. adapt
 * registers one player listener that refreshes the bar on state and song changes, and sets a click
 * that opens NowPlayingActivity. The listener is kept in a static field, so each adapt call
 * replaces the previous one and only the most recent activity gets updates.
 */
package com.cyvonix.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.cyvonix.common.data.Song;
import com.cyvonix.common.data.SongSourceModel;
import com.cyvonix.common.player.RDIOPlayer;

public class NowPlayingActivityAdapter {
    
    /**
     * At most one listener exists at a time, and it holds the activity passed to the latest adapt.
     */
    private static RDIOPlayer.Listener listener = null;
    
    public static void adapt(final Activity activity) {
        // The old listener is removed first, so the player stops updating an earlier activity.
        if (listener != null) {
            RDIOPlayer.getPlayer().removeListener(listener);
            listener = null;
        }
        listener = new RDIOPlayer.Listener() {
            
            public void playerSourceChanged(
                    SongSourceModel songSourceModel) {
            }
            
            public void playerStateChanged(int state) {
                updateNowPlayingInfo(activity);
            }
            
            public void playerSongChanged(Song s) {
                updateNowPlayingInfo(activity);
            }
            
            public void playerPlayingElsewhere(boolean logout) {
            }
            
            public void playerIsBuffering(boolean isBuffering) {
            }
            
            public void playbackProgressChanged(int progress, int max, int secondaryProgress,
                    int tertiaryProgress) {
            }
        };
        
        RDIOPlayer.getPlayer().addListener(listener);
        
        updateNowPlayingInfo(activity);
        View nowPlayingNotifier = activity.findViewById(R.id.nowplayingnotifier);
        // Without the bar view there is nothing to click; the listener stays registered, and
        // updateNowPlayingInfo then does nothing.
        if (nowPlayingNotifier == null) {
            return;
        }
        nowPlayingNotifier.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(v.getContext(), NowPlayingActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivityForResult(i, RDIOActivity.REQUEST_NOWPLAYING);
            }
        });
    }

    private static void updateNowPlayingInfo(Activity activity) {
        View nowPlayingNotifier = activity.findViewById(R.id.nowplayingnotifier);
        if (nowPlayingNotifier != null) {
            // States 1 and 2 show the bar and state 3 hides it; other values leave the visibility
            // unchanged.
            switch (RDIOPlayer.getPlayer().getState()) {
                case 1:
                case 2:
                    nowPlayingNotifier.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    nowPlayingNotifier.setVisibility(View.GONE);
                    break;
            }
            Song s = RDIOPlayer.getPlayer().getCurrentSong();
            if (s != null) {
                TextView title = (TextView) nowPlayingNotifier.findViewById(R.id.title);
                title.setText(s.getName());
            }
        }
    }
}
