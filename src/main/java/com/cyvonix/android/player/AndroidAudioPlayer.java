/*
 * Streams one song through an Android MediaPlayer. The stream is the high or low quality URL,
 * chosen from the user's setting, the network type and whether a buffer underrun was seen in the
 * last hour. The constructor registers this object as the MediaPlayer's buffering, completion,
 * error, prepared and info listener. prepare then blocks its caller until onPrepared, onError or
 * onCompletion notifies this object's monitor, or until 60 seconds pass. Each callback also passes
 * the event to the registered listeners through ListenerSet, and the ready flag gates buffering
 * reports and stop.
 */
package com.cyvonix.android.player;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.cyvonix.android.RDIOApplication;
import com.cyvonix.android.httpserver.ContentServer;
import com.cyvonix.android.local.AndroidSettingsStore;
import com.cyvonix.android.services.PlayerService;
import com.cyvonix.android.services.RdioService;
import com.cyvonix.android.ui.SettingsActivity;
import com.cyvonix.common.RdioInterruptedIOException;
import com.cyvonix.common.data.Song;
import com.cyvonix.common.player.WrappedAudioPlayer;
import com.cyvonix.common.utils.ListenerSet;
import com.cyvonix.common.utils.Log;

import java.io.IOException;
import java.util.Date;

public class AndroidAudioPlayer implements WrappedAudioPlayer, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener
{
    private static final String TAG = "AndroidAudioPlayer";
    /**
     * One hour in milliseconds (1000 * 60 * 60 = 3,600,000); within this window after an underrun,
     * high quality is used only on Wifi.
     */
    private static final int MIN_TIME_SINCE_FAILURE = 1000*60*60;

    /**
     * Shared by all instances: the time of the last detected underrun, so one stalled stream
     * lowers quality for players created after it. Zero means no underrun yet, which falls far
     * outside the window.
     */
    private static long lastFailureTime = 0;

    /**
     * ready is true only from onPrepared until release or the next prepare; released makes release
     * run only once.
     */
    private boolean ready, released;
    /**
     * percent is the last buffering percent seen while ready; lastPlayPosition and
     * lastBufferPercent are the previous buffering callback's readings, compared to spot a stall.
     */
    private int percent, lastPlayPosition, lastBufferPercent;
    private MediaPlayer player;
    private ListenerSet listeners;
    private SharedPreferences prefs;

    /**
     * Counts as connected only when the supplicant is ASSOCIATED or COMPLETED; any other state, or
     * missing connection info, gives false.
     */
    private static boolean onWifi() {
        Context context = RDIOApplication.getInstance().getApplicationContext();
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        boolean connected = false;

        // connectionInfo can be null if Wifi is turned off in settings.
        if(connectionInfo != null) {

            SupplicantState suppState = connectionInfo.getSupplicantState();

            connected = (suppState == SupplicantState.ASSOCIATED ||
                         suppState == SupplicantState.COMPLETED);
        }

        return connected;
    }

    /**
     * True only for an EDGE cellular network with no Wifi association, so EDGE alongside Wifi does
     * not force low quality.
     */
    private static boolean onEdge() {
        Context context = RDIOApplication.getInstance().getApplicationContext();
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getNetworkType() == TelephonyManager.NETWORK_TYPE_EDGE && !onWifi();
    }

    public AndroidAudioPlayer(Song song, boolean countsAsPlay) throws Exception
    {
        // An invalid song is only logged; construction goes on and a URL is still requested for
        // it.
        if(song == null || !song.isLoaded() || song.hasErrors())
            Log.warning(TAG, "AndroidAudioPlayer called with invalid song!");

        listeners = new ListenerSet();
        player = new MediaPlayer();
        // startService returns before the service is created, so PlayerService.context() can
        // still be null here; the wake mode is set through the application context.
        if(PlayerService.context() == null)
        {
            Log.warning(TAG, "No PlayerService found, starting a new one...");
            Context context = RDIOApplication.getInstance().getApplicationContext();
            context.startService(new Intent(context, RdioService.class));
        }
        player.setWakeMode(RDIOApplication.getInstance().getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnBufferingUpdateListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnPreparedListener(this);
        player.setOnInfoListener(this);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);

        prefs = AndroidSettingsStore.getPrefs();
        int requestedQuality = prefs.getInt(SettingsActivity.PREF_HIGH_QUALITY_STREAM, SettingsActivity.HQ_OFF);
        // Example: an underrun 30 minutes ago gives a difference of 1,800,000 ms, not above
        // 3,600,000, so recentlyFailed is true.
        boolean recentlyFailed = (new Date().getTime() - lastFailureTime) <= MIN_TIME_SINCE_FAILURE;
        // High quality needs no EDGE, no recent underrun unless on Wifi, and the setting HQ_ON or
        // HQ_WIFI while on Wifi. HQ_ON on cellular with a recent underrun gives low; HQ_WIFI on
        // Wifi gives high even after an underrun.
        boolean useHigh = !onEdge() && (!recentlyFailed || onWifi()) && (requestedQuality == SettingsActivity.HQ_ON || (requestedQuality == SettingsActivity.HQ_WIFI && onWifi()));
        Log.info(TAG, "Using high quality stream: " + useHigh);

        String url = ContentServer.getSongURL(song, useHigh ? "mp3-high" : "mp3-low", countsAsPlay);
        // setDataSource can throw IOException, which leaves the constructor, and the factory then
        // returns null.
        player.setDataSource(url);
    }
    public void addListener(Listener listener)
    {
        listeners.addListener(listener);
    }
    public void removeListener(Listener listener)
    {
        listeners.removeListener(listener);
    }

    //### MediaPlayer.OnBufferingUpdateListener
    public void onBufferingUpdate(MediaPlayer mp, int percent)
    {
        // If we get a buffer callback in the idle state
        // do not forward it along.
        if(ready)
        {
            this.percent = percent;

            int currentPos = lastPlayPosition, currentBuffer = percent;
            try {
                currentPos = player.getCurrentPosition();
                // A stall is a playing player whose position and buffer percent both match the
                // previous callback. Recording it makes players built in the next hour avoid high
                // quality unless on Wifi.
                if(currentPos == lastPlayPosition &&
                        lastBufferPercent == currentBuffer && player.isPlaying()) {
                    Log.warning(TAG, "Playback and buffer are not advancing but state is still playing. Assuming buffer underrun.");
                    lastFailureTime = new Date().getTime();
                }
            } catch(IllegalStateException e) {
                Log.error(TAG, "Something happened that should never have happened.  Yay.", e);
            }
            // The snapshots are updated even when reading the position threw, and then keep the
            // previous position.
            lastPlayPosition = currentPos;
            lastBufferPercent = currentBuffer;

            // Listeners are told buffering is still in progress for any percent below 100.
            final int percentBuffered = percent;
            listeners.apply(new ListenerSet.Action()
            {
                public void apply(Object listener, Object host) throws Exception
                {
                    ((Listener)listener).onAudioPlayerBuffering((WrappedAudioPlayer)host, percentBuffered < 100);
                }
            }, this);
        }
    }

    //### MediaPlayer.OnInfoListener
    public boolean onInfo(MediaPlayer player, int what, int extra)
    {
        Log.info(TAG, "onInfo "+what);
        // Returning false reports the info as unhandled; it is only logged.
        return false;
    }

    //### MediaPlayer.OnCompletionListener
    public void onCompletion(MediaPlayer mp)
    {
        Log.info(TAG, "Complete");

        // If the player isn't ready yet and we receive a completion
        // it means  we got a corrupt or invalid file.  Wake the
        // thread waiting in prepare so that the calling thread
        // doesn't hang.
        if(!ready)
        {
            synchronized(this)
            {
                notify();
            }
        }
        // Listeners hear of completion even when it arrived before prepare finished.
        listeners.apply(new ListenerSet.Action()
        {
            public void apply(Object listener, Object host) throws Exception
            {
                ((Listener)listener).onAudioPlayerPlaybackComplete((WrappedAudioPlayer)host);
            }
        }, this);
    }

    //### MediaPlayer.OnErrorListener
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        Log.warning(TAG, "Error "+what+" "+extra);

        // If the player isn't ready yet and it went into an error state
        // wake the waiting thread so we stop waiting on prepare.  The prepare call
        // will examine the ready flag and if it's false, throw an exception
        if(!ready) {
            synchronized(this)
            {
                notify();
            }
        }

        listeners.apply(new ListenerSet.Action()
        {
            public void apply(Object listener, Object host) throws Exception
            {
                ((Listener)listener).onAudioPlayerError((WrappedAudioPlayer)host);
            }
        }, this);
        // Returning false marks the error as unhandled, so MediaPlayer also calls onCompletion,
        // and listeners get a completion after the error.
        return false;
    }

    //### MediaPlayer.OnPreparedListener
    public void onPrepared(MediaPlayer mp)
    {
        // Set before the notify so the thread in prepare sees it once it wakes.
        ready = true;
        Log.info(TAG, "Prepare complete");
        synchronized(this)
        {
            notify();
        }
        listeners.apply(new ListenerSet.Action()
        {
            public void apply(Object listener, Object host) throws Exception
            {
                ((Listener)listener).onAudioPlayerReady((WrappedAudioPlayer)host);
            }
        }, this);
    }

    //### WrappedAudioPlayer
    public int getCurrentPosition()
    {
        int pos = 0;
        try
        {
            // The MediaPlayer value is multiplied by 1000; any exception from the call yields 0.
            pos = player.getCurrentPosition() * 1000;
        }
        catch(Exception e)
        {
            Log.warning(TAG, "Unable to read position " + e);
        }
        return pos;
    }

    public int getDuration()
    {
        int duration = 0;
        try
        {
            // Same scaling and fallback to 0 as getCurrentPosition.
            duration = player.getDuration() * 1000;
        }
        catch(Exception e)
        {
            Log.warning(TAG, "Unable to read duration " + e);
        }
        return duration;
    }

    public boolean isPlaying()
    {
        return player.isPlaying();
    }

    public void pause() throws IllegalStateException
    {
        player.pause();
    }

    public void prepare() throws IOException, IllegalStateException
    {
        // Cleared first so a ready flag left from an earlier prepare cannot end this wait.
        ready = false;
        player.prepareAsync();
        // ready is checked while holding the monitor, and the callbacks notify only while holding
        // it. A callback arriving after the check cannot notify before wait begins, and one
        // arriving before the check has already set ready, so the wait is skipped.
        synchronized(this)
        {
            if(!ready)
            {
                try
                {
                    // We should get an event one way or another in under
                    // 1 minute.  If we don't, something went wrong
                    wait(60000);
                }
                catch(InterruptedException e)
                {
                    Log.warning(TAG, "interrupted waiting for prepare");
                    throw new RdioInterruptedIOException("Android player prepare interrupted");
                }
            }
        }

        Log.info(TAG, "Prepare wait finished");

        // Reached after a timeout, an error or a completion: the player is released and
        // IOException is thrown, so this object cannot be prepared again.
        if(!ready) {
            Log.info(TAG, "Prepare finished but player not ready.");

            try {
                release();
            } catch(Exception e) {
                Log.warning(TAG, "Could not release after failed prepare");
            }

            Log.info(TAG, "Finished releasing player... throwing exception to indicate failure.");
            throw(new IOException("Prepare failed"));
        }
    }

    public void release()
    {
        // The player is reset and released whether or not it was prepared. Because released is
        // set first, a second call does nothing.
        if(!released)
        {
            released = true;
            ready = false;
            player.reset();
            player.release();
        }
    }

    public void seekTo(int seconds) throws IllegalStateException
    {
        // Seconds are converted to the milliseconds MediaPlayer takes.
        player.seekTo(seconds * 1000);
    }

    public void setVolume(int volume)
    {
    }

    public void start() throws IllegalStateException
    {
        player.start();
    }

    public void stop() throws IllegalStateException
    {
        // Skipped unless prepared, so stopping an unprepared or released player does nothing.
        if(ready) {
            player.stop();
        }
    }

    public boolean isReady()
    {
        return this.ready;
    }

    public int getBufferingProgress()
    {
        return this.percent;
    }

    public void conditionalSeekTo(int seconds) throws IllegalStateException {
        // On devices whose manufacturer is motorola, compared case-insensitively, the seek is
        // skipped entirely.
        if (Build.MANUFACTURER.equalsIgnoreCase("motorola")) {
            return;
        }
        seekTo(seconds);
    }
}
