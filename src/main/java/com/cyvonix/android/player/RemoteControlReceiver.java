/*
 * Turns media button broadcasts into RDIOPlayer commands based on the player's current state. The
 * headset hook button counts DOWN events and acts on the UP: more than five downs while playing
 * skips to the next song, otherwise it toggles pause and play. Other media keys act only on UP,
 * with the play/pause toggle first rewritten to play or pause. When a key was handled and
 * priorityHack is set, the broadcast is aborted so receivers after this one in the ordered
 * broadcast don't get it.
 */
package com.cyvonix.android.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.cyvonix.android.services.PlayerService;
import com.cyvonix.common.player.RDIOPlayer;
import com.cyvonix.common.utils.Log;

public class RemoteControlReceiver extends BroadcastReceiver {
    private static final String TAG = "RemoteControlReceiver";

    /**
     * Local play and pause codes; the play/pause toggle is rewritten to one of these before the
     * switch.
     */
    private static final int KEYCODE_MEDIA_PAUSE = 127;
    private static final int KEYCODE_MEDIA_PLAY = 126;

    /**
     * Static so the count of DOWN events survives between broadcasts.
     */
    private static int downCount = 0;

    /**
     * Public and mutable, so other code can turn off aborting of handled broadcasts.
     */
    public static boolean priorityHack = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        boolean broadcastConsumed = false;
        int state;
        final RDIOPlayer player = RDIOPlayer.getPlayer();
        int keyCode;

        Log.warning(TAG, "media button pressed (keycode: " + event.getKeyCode() + "): " + event.getAction() + " -- downcount: " + downCount);


        if (event.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                downCount++;
            }

            // player state: 1 = playing, 2 = paused
            state = player.getState();
            if (event.getAction() == KeyEvent.ACTION_UP) {
                // Example: six DOWN events before the UP while playing skip to the next song; one
                // DOWN while paused resumes play.
                if (downCount > 5 && state == 1) {
                    player.nextSong();
                    broadcastConsumed = true;
                } else {
                    // In any state other than 1 or 2 nothing is done and the broadcast stays
                    // unconsumed.
                    switch (state) {
                        case 1:
                            PlayerService.rememberPausedTrack();
                            player.pause();
                            broadcastConsumed = true;
                            break;
                        case 2:
                            player.play();
                            broadcastConsumed = true;
                            break;
                    }
                }
                // Reset on every headset hook UP, even when nothing was done.
                downCount = 0;
            }
        }
        else {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                state = player.getState();
                // map the play/pause toggle to whatever matches the current state
                keyCode = event.getKeyCode();
                if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                    if (state == 1) {
                        keyCode = KEYCODE_MEDIA_PAUSE;
                    } else {
                        keyCode = KEYCODE_MEDIA_PLAY;
                    }
                }
                Log.warning(TAG, "remapped keycode: " + keyCode + " -- state: " + state);

                // Key codes not listed leave broadcastConsumed false, so the broadcast goes on to
                // other receivers.
                switch(keyCode) {
                    case KEYCODE_MEDIA_PLAY:
                        if (state == 2) {
                            player.play();
                        } else {
                            Log.warning(TAG, "state is not paused (" + state + "), restoring sessing");
                            // Play while not paused asks PlayerService to restore the track
                            // instead of calling play.
                            PlayerService.restorePausedTrack();
                        }
                        broadcastConsumed = true;
                        break;
                    case KEYCODE_MEDIA_PAUSE:
                        // Pause while not playing does nothing but still counts as consumed.
                        if (state == 1) {
                            PlayerService.rememberPausedTrack();
                            player.pause();
                        }
                        broadcastConsumed = true;
                        break;
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        player.stop();
                        broadcastConsumed = true;
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        player.nextSong();
                        broadcastConsumed = true;
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        player.previousOrRewindSong();
                        broadcastConsumed = true;
                        break;
                }
            }
        }

        // Only handled keys abort the broadcast; with priorityHack off, every broadcast continues.
        if (priorityHack && broadcastConsumed) {
            Log.info(TAG, "aborting intent broadcast to pre-empt anyone else");
            abortBroadcast();
        }

    }
}
