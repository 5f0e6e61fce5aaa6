/*
 * Registers an Android implementation with AudioPlayerFactory through init and builds one
 * AndroidAudioPlayer per song. Any exception from the constructor, such as a failed data source,
 * is logged, and createInternal then returns null, so callers must handle a null player.
 */
package com.cyvonix.android.player;

import com.cyvonix.common.data.Song;
import com.cyvonix.common.player.AudioPlayerFactory;
import com.cyvonix.common.player.WrappedAudioPlayer;
import com.cyvonix.common.utils.Log;

public class AndroidAudioPlayerFactory extends AudioPlayerFactory
{
    private static final String TAG = "AndroidAudioPlayerFactory";

    public static void init()
    {
        AudioPlayerFactory.setImplementation(new AndroidAudioPlayerFactory());
    }

    @Override
    protected WrappedAudioPlayer createInternal(Song song, boolean countsAsPlay)
    {
        AndroidAudioPlayer player = null;
        try
        {
            player = new AndroidAudioPlayer(song, countsAsPlay);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Log.error(TAG, "Exception creating AndroidPlayer", e);
        }
        return player;
    }
}
