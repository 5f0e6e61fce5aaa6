/*
 * Keeps one process-wide factory in a static field and sends every player creation through it, so
 * setImplementation must be called before createPlayer.
 */
package com.cyvonix.common.player;

import com.cyvonix.common.data.Song;
import com.cyvonix.common.utils.Log;

/** Factory class responsible for making audio players for the platform.
 */
public abstract class AudioPlayerFactory {

    protected static AudioPlayerFactory instance;

    public static void setImplementation(AudioPlayerFactory newInstance) {
        instance = newInstance;
    }

    public static WrappedAudioPlayer createPlayer(Song song, boolean manualPlay) {
        WrappedAudioPlayer ret;

        if (instance != null) {
            ret = instance.createInternal(song, manualPlay);
        } else {
            // Without a registered implementation no player can be built, so callers get null and
            // must check for it.
            Log.error("AudioPlayerFactory", "Implementation not set!");
            ret = null;
        }

        return ret;
    }

    protected abstract WrappedAudioPlayer createInternal(Song song, boolean manualPlay);

}
