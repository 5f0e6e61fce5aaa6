package com.cyvonix.common.player;

import java.io.IOException;

/** Wraps a platform audio player.
 */
public interface WrappedAudioPlayer {

    /**
     * Events raised by a wrapped player. After onAudioPlayerError, no other calls on that player
     * are made except release().
     */
    public interface Listener {

        public void onAudioPlayerReady(WrappedAudioPlayer player);

        public void onAudioPlayerPlaybackComplete(WrappedAudioPlayer player);

        public void onAudioPlayerBuffering(WrappedAudioPlayer player, boolean state);

        // If an error occurs only the release method should be called.
        public void onAudioPlayerError(WrappedAudioPlayer player);

    }

    /**Seeks to the specified millisecond if the media is seekable.
     *
     */
    public void seekTo(int msec) throws IllegalStateException;

    /** Seeks to a valid point in the stream that is as least as 
     * close to the specified point as possible.  
     */
    public void conditionalSeekTo(int msec) throws IllegalStateException;

    public void start() throws IOException, IllegalStateException;

    /**
     * Callers must handle both IOException and IllegalStateException, which is thrown when the
     * call comes in the wrong state.
     */
    public void prepare() throws IOException, IllegalStateException;

    public void stop() throws IllegalStateException;

    public void pause();

    /** Returns the buffering progress of the stream 0 to 100 or -1 if no
     * progress is known.  The progress should be monotonically increasing.
     *
     * @return int the buffering progress between 0 and 100 or -1
     *
     */
    public int getBufferingProgress();

    public void release();

    public void setVolume(int volume);

    /** Returns true if the player is playing or true if it is buffering and
     * intends to play.
     */
    public boolean isPlaying();
    /**
     * Separate from isPlaying, which is also true while the player is buffering and intends to
     * play.
     */
    public boolean isReady();

    /** Returns the duration of the media stream in milliseconds. If
     * the duration is unknown or unable to be computed 0 is
     * returned.
     *
     */
    public int getDuration();

    public int getCurrentPosition();

    public void addListener(Listener listener);

    public void removeListener(Listener listener);

}
