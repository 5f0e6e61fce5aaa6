/*
 * Keeps the shared player in step with the device and the rest of the app while a host service
 * runs. The constructor sets up a wake lock, a call-state listener, a headset and
 * Bluetooth-disconnect receiver, a widget command receiver and a reflective audio-focus listener,
 * and onDestroy undoes each of them. Player callbacks reach playerStateChanged, which refreshes
 * the foreground notification, media-button registration, audio focus, status broadcasts and the
 * wake lock. A pause by the user, by headphone removal or by permanent focus loss saves the source
 * key, track key and position to settings; restorePausedTrack, load and play later log in if
 * needed, wait for the offline store and keyset, fetch the source and seek back to that track.
 * Optional platform APIs are looked up by reflection in static initialisers, and the features that
 * use them do nothing when a lookup fails.
 */
package com.cyvonix.android.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.cyvonix.android.player.RemoteControlReceiver;
import com.cyvonix.android.ui.NowPlayingActivity;
import com.cyvonix.android.ui.R;
import com.cyvonix.android.ui.RdioAppWidgetProvider;
import com.cyvonix.common.data.ListModel;
import com.cyvonix.common.data.Model;
import com.cyvonix.common.data.Song;
import com.cyvonix.common.data.SongList;
import com.cyvonix.common.data.SongSourceModel;
import com.cyvonix.common.local.AudioStore;
import com.cyvonix.common.local.KeySet;
import com.cyvonix.common.local.OfflineStore;
import com.cyvonix.common.local.SettingsStore;
import com.cyvonix.common.net.Server;
import com.cyvonix.common.net.Session;
import com.cyvonix.common.player.RDIOPlayer;
import com.cyvonix.common.utils.EventQueue;
import com.cyvonix.common.utils.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

/**
 * Runs as a plugin of a host service, using the service field from ServicePluginBase for every
 * system call, and listens to the shared player's callbacks.
 */
public class PlayerService extends ServicePluginBase implements RDIOPlayer.Listener {
    /**
     * Name of the string extra that a widget command intent carries; widgetReceiver reads the same
     * literal "command" and acts only when its value is "appwidgetupdate".
     */
    public static final String         CMDNAME                      = "command";
    /**
     * Actions widgetReceiver is registered for; PLAYPAUSE_ACTION and NEXT_ACTION are also the
     * actions handleCommand dispatches on when the service is started with them.
     */
    public static final String         SERVICECMD                   = "com.cyvonix.android.playerservicecommand";
    public static final String         PLAYPAUSE_ACTION             = "com.cyvonix.android.playerservicecommand.playpause";
    public static final String         NEXT_ACTION                  = "com.cyvonix.android.playerservicecommand.next";
    /**
     * Actions broadcast by notifyChange: META_CHANGED on each song change and PLAYSTATE_CHANGED on
     * each state change.
     */
    public static final String         META_CHANGED                 = "com.cyvonix.android.metachanged";

    public static final String         PLAYSTATE_CHANGED            = "com.cyvonix.android.playstatechanged";
    public static final String         PLAYBACK_COMPLETE            = "com.cyvonix.android.playbackcomplete";
    
    /**
     * Settings keys for the remembered pause point. All three hold strings; an empty source or
     * track key means nothing is remembered, and the position is the player time divided by 1000,
     * as written by rememberPausedTrack.
     */
    public static final String         PREF_REMEMBERED_SOURCE_KEY   = "rdio.player.paused.source";
    public static final String         PREF_REMEMBERED_TRACK_KEY    = "rdio.player.paused.track";
    public static final String         PREF_REMEMBERED_POSITION_KEY = "rdio.player.paused.position";

    /**
     * The same id goes to enableForeground and disableForeground, so showing and cancelling
     * address the same notification.
     */
    public static final int            NOTIFICATION_ID              = 1;

    /**
     * Static so that code without an instance, such as the toast in restorePausedTrack, can reach
     * a Context; set in the constructor and nulled in onDestroy, so it is null whenever no
     * instance is alive.
     */
    private static Context             serviceContext;

    private RDIOPlayer                 player;
    private PowerManager.WakeLock      wakeLock;

    private AudioManager               audioManager;
    private ComponentName              remoteControlResponder;

    private static final String        TAG                          = "PlayerService";

    private BroadcastReceiver          headphoneReceiver;
    private BroadcastReceiver          widgetReceiver;

    /**
     * Set only when the call-state listener paused playback, so after the call it resumes only a
     * pause it made itself; the headset receiver clears it, so a disconnect during a call keeps
     * the player paused.
     */
    private boolean                    playerPausedByPhone          = false;

    /**
     * True from construction until the first non-paused state callback, which then only resets
     * this flag instead of clearing the remembered pause point.
     */
    private boolean                    addingListener;

    private RdioAppWidgetProvider      widgetProvider               = RdioAppWidgetProvider.getInstance();

    /**
     * Prevents more than one delayed wake-lock check from being queued at a time.
     */
    private boolean                    wakeLockUpdatePending;

    // player states: 1 = playing, 2 = paused
    private PhoneStateListener         phoneStateListener           = new PhoneStateListener() {
                                                                        @Override
                                                                        public void onCallStateChanged(int callState,
                                                                                                       String incomingNumber) {
                                                                            // Pauses on ringing or off-hook only while playing
                                                                            // (state 1) and marks the pause as caused by the
                                                                            // phone. A resume needs all three: the flag set, the
                                                                            // player still paused (state 2) and the call state
                                                                            // back to idle, so nothing happens if the user
                                                                            // resumed or stopped during the call. Example:
                                                                            // playing, then RINGING pauses and sets the flag;
                                                                            // OFFHOOK in state 2 does nothing; IDLE plays and
                                                                            // clears the flag.
                                                                            int playerState = RDIOPlayer.getPlayer()
                                                                                    .getState();
                                                                            Log.info(TAG,
                                                                                     String.format(
                                                                                             "onCallStateChanged: callState=%d playerState=%d",
                                                                                             callState,
                                                                                             playerState));
                                                                            if (1 == playerState) {
                                                                                if (TelephonyManager.CALL_STATE_RINGING == callState
                                                                                        || TelephonyManager.CALL_STATE_OFFHOOK == callState) {
                                                                                    Log.info(TAG,
                                                                                             "onCallStateChanged pausing player");
                                                                                    RDIOPlayer.getPlayer()
                                                                                            .pause();
                                                                                    playerPausedByPhone = true;
                                                                                }
                                                                            }
                                                                            else if (playerPausedByPhone) {
                                                                                if (2 == playerState) {
                                                                                    if (TelephonyManager.CALL_STATE_IDLE == callState) {
                                                                                        Log.info(TAG,
                                                                                                 "onCallStateChanged resuming playback");
                                                                                        RDIOPlayer.getPlayer()
                                                                                                .play();
                                                                                        playerPausedByPhone = false;
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    };

    /**
     * The order of setup matters: addingListener is raised before player.addListener so the first
     * non-paused state callback does not wipe the remembered pause point, and the focus proxy is
     * built last, after the static initialisers have filled the reflective handles.
     */
    public PlayerService(RdioService host) {
        super(host);
        serviceContext = service;
        Log.info(TAG, "onCreate");
        // Starts with no foreground notification; one is shown again only when the player reports
        // state 1.
        cancelNotification();

        PowerManager pm = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        // Not reference counted, so a single release in updateWakeLock or onDestroy drops it
        // however many acquires ran; updateWakeLock also acquires only when the lock is not held.
        wakeLock.setReferenceCounted(false);

        // The player is a process-wide singleton, and the static helpers in this class reach it
        // through RDIOPlayer.getPlayer() directly.
        player = RDIOPlayer.getPlayer();
        addingListener = true;
        player.addListener(this);

        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        // Component name of RemoteControlReceiver in this package, handed to the reflected
        // media-button registration.
        remoteControlResponder = new ComponentName(service.getPackageName(), RemoteControlReceiver.class.getName());

        headphoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Decides whether to pause from either of the two registered actions; both
                // branches set pausePlayer only in state 1, so a disconnect while paused or
                // stopped is ignored.
                Boolean pausePlayer = false;
                if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                    // The plug broadcast's "state" extra is 0 when unplugged; a missing extra also
                    // counts as 0 through the default value.
                    int state = intent.getIntExtra("state", 0);
                    if (state == 0) {
                        if (player.getState() == 1) {
                            Log.info(TAG, "Wired headset unplugged while player was playing.");
                            pausePlayer = true;
                        }
                    }
                }
                else if ((bluetoothClassClass != null) && (bluetoothDeviceClass != null)) {
                    if (intent.getAction().equals(bluetoothDisconnectAction)) {
                        Log.info(TAG, "Bluetooth low level device disconnect requested");
                        try {
                            Parcelable btDevice = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                            if ((btDevice != null) && (player != null)
                                    && (player.getState() == 1)) {
                                // Reads the device's class and its major class through the
                                // reflected getters; only the audio/video major class pauses, so
                                // other Bluetooth devices leave playback running. Any reflection
                                // failure is logged and treated as no pause.
                                Object btClass = bluetoothGetBluetoothClassMethod.invoke(btDevice, (Object[]) null);
                                if (btClass != null) {
                                    int deviceClass = (Integer) bluetoothGetMajorDeviceClassMethod.invoke(
                                            btClass,
                                            (Object[]) null);
                                    if (deviceClass == bluetoothAudioVideoDeviceClass) {
                                        Log.info(TAG,
                                                 "Bluetooth audio/video device disconnected while player was playing");
                                        pausePlayer = true;
                                    }
                                }
                            }
                        }
                        catch (Exception e) {
                            Log.error(TAG, "Unable to call reflected Bluetooth methods", e);
                        }
                    }
                }
                // The pause point is saved before pausing, while the player still reports the
                // current song and time; the phone flag is cleared so the call-state listener does
                // not resume playback when a call ends.
                if (pausePlayer) {
                    Log.info(TAG, "pausing due to headphone removal");
                    rememberPausedTrack();
                    player.pause();
                    if (playerPausedByPhone) {
                        playerPausedByPhone = false;
                    }
                }
            }
        };
        // The filter uses the literal Bluetooth action string, while onReceive compares against
        // the value read by reflection.
        IntentFilter headsetIntentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        headsetIntentFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
        service.registerReceiver(headphoneReceiver, headsetIntentFilter);

        TelephonyManager telephonyManager = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a TelephonyManager the service runs on with no call-based pausing.
        if (telephonyManager == null) {
            Log.warning(TAG, "Could not get TelephonyManager!");
        }
        else {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        // Registered for the three command actions but acts only on the "appwidgetupdate" command
        // extra, passing the widget ids from the intent to the widget provider; any other command
        // is only logged.
        widgetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String cmd = intent.getStringExtra("command");
                Log.info(TAG, "widgetReceiver: " + action + " -- " + cmd);

                if ("appwidgetupdate".equals(cmd)) {
                    int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                    widgetProvider.performUpdate(PlayerService.this, appWidgetIds);
                }
            }
        };
        IntentFilter cmdFilter = new IntentFilter();
        cmdFilter.addAction(SERVICECMD);
        cmdFilter.addAction(PLAYPAUSE_ACTION);
        cmdFilter.addAction(NEXT_ACTION);
        service.registerReceiver(widgetReceiver, cmdFilter);
        // -1 means no volume is saved for restoring after ducking.
        savedVolume = -1;
        instantiateAudioFocusListener();
    }

    /**
     * Returns the running service's context, or null before construction or after onDestroy.
     */
    public static Context context() {
        return serviceContext;
    }

    /**
     * Stops playback if playing or paused, then undoes each registration made in the constructor;
     * serviceContext is nulled first, so static helpers see no context from here on.
     */
    @Override
    public void onDestroy() {
        Log.info(TAG, "onDestroy");
        if (player.getState() == 1 || player.getState() == 2) {
            Log.warning(TAG, "Service being destroyed while playing.");
            player.stop();
        }

        serviceContext = null;
        service.unregisterReceiver(headphoneReceiver);
        service.unregisterReceiver(widgetReceiver);
        TelephonyManager telephonyManager = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        abandonAudioFocus();
        player.removeListener(this);
        wakeLock.release();
    }

    /**
     * Loads without starting playback. It passes interruptable as true, so once the source is
     * ready the track is loaded only if a remembered source key is still in settings; if that key
     * was cleared in the meantime, for example by a non-paused state change, the load is dropped.
     */
    public static void load(final String sourceKey, final String trackKey, final long position) {
        loadAndPlay(sourceKey, trackKey, position, false, true);
    }

    /**
     * Starts playback at the given track; it is not interruptable, so it proceeds whatever is
     * remembered in settings.
     */
    public static void play(final String sourceKey, final String trackKey, final long position) {
        loadAndPlay(sourceKey, trackKey, position, true, false);
    }

    /**
     * Defers the start until the offline store is ready and then, on that deferred path, until the
     * audio keyset is valid. Each one-shot listener removes itself on its first callback, so later
     * ready events do not start loading again. When the store is already ready the call goes
     * straight to startLoadingSource.
     */
    private static void loadAndPlay(final String sourceKey,
                                    final String trackKey,
                                    final long position,
                                    final boolean autoPlay,
                                    final boolean interruptable) {
        // make sure the offline store is ready
        if (!OfflineStore.getInstance().isReady()) {
            OfflineStore.getInstance().addListener(new OfflineStore.Listener() {

                @Override
                public void onOfflineStoreStateChanged(String state) {
                }

                @Override
                public void onOfflineStoreSourceFetching(String key,
                                                         int percent,
                                                         int songsComplete,
                                                         int songsTotal,
                                                         int kbps) {
                }

                @Override
                public void onOfflineStoreSourceChanged(String key, String state) {
                }

                @Override
                public void onOfflineStoreReady() {
                    OfflineStore.getInstance().removeListener(this);

                    // and the keyset if it's not ready yet
                    final KeySet keyset = AudioStore.getInstance().getKeys();
                    if (!keyset.isValid()) {
                        Log.info(TAG, "OfflineStore ready - waiting for keyset to finish loading");
                        keyset.addListener(new Runnable() {
                            public void run() {
                                keyset.removeListener(this);
                                PlayerService.startLoadingSource(sourceKey,
                                                                 trackKey,
                                                                 position,
                                                                 autoPlay,
                                                                 interruptable);
                            }
                        });
                    }
                    else {
                        PlayerService.startLoadingSource(sourceKey, trackKey, position, autoPlay, interruptable);
                    }
                }
            });
        }
        else {
            startLoadingSource(sourceKey, trackKey, position, autoPlay, interruptable);
        }
    }

    /**
     * Normalises the key, then takes the source from the offline store when it has it, or fetches
     * it through a one-element list model otherwise. Keys of type "oa" or "al" are rewritten to
     * type "a" with the same primary id and -1 as the second part, so those sources are looked up
     * and played under the "a" key. A fetch error only removes the listener, and nothing plays.
     */
    private static void startLoadingSource(final String sourceKeyParam,
                                           final String trackKey,
                                           final long position,
                                           final boolean autoPlay,
                                           final boolean interruptable) {
        String sourceKey = sourceKeyParam;
        String type = SongSourceModel.getTypeFromKey(sourceKey);
        if (type.contentEquals("oa") || type.contentEquals("al")) {
            long id = SongSourceModel.getPrimaryIDFromKey(sourceKey);
            sourceKey = SongSourceModel.makeKey("a", id, -1L);
        }

        Log.info(TAG, "offline store has " + sourceKey + "? " + OfflineStore.getInstance().has(sourceKey));
        if (OfflineStore.getInstance().has(sourceKey)) {
            SongSourceModel source = OfflineStore.getInstance().getPlayable(sourceKey);
            // For play() this test always passes; for load() it needs a non-empty remembered
            // source key. The remembered entry is cleared before resuming, since it is consumed
            // here.
            if (!interruptable || !TextUtils.isEmpty(SettingsStore.get(PREF_REMEMBERED_SOURCE_KEY))) {
                clearPausedTrack();
                resumePlayback(source, trackKey, position, autoPlay);
            }
        }
        else {
            Vector<String> keys = new Vector<String>(1);
            keys.add(sourceKey);
            final ListModel sources = SongSourceModel.getSources(keys);
            Log.info(TAG, "loading source: " + sourceKey);
            sources.addListener(new Model.Listener() {

                public void onModelStartedLoading(Model model) {
                }

                public void onModelLoaded(Model model) {
                    model.removeListener(this);
                    if (!interruptable || !TextUtils.isEmpty(SettingsStore.get(PREF_REMEMBERED_SOURCE_KEY))) {
                        clearPausedTrack();
                        // Only one key was requested, so the first element is taken as the source;
                        // a null element is logged with the list size and nothing plays.
                        SongSourceModel source = (SongSourceModel) ((ListModel) model).list.elementAt(0);
                        if (source == null) {
                            Log.warning(TAG,
                                        "Null source, ListModel is: " + model + " of size: "
                                                + ((ListModel) model).list.size());
                        }
                        else {
                            resumePlayback(source, trackKey, position, autoPlay);
                        }
                    }
                }

                public void onModelError(Model model) {
                    model.removeListener(this);
                }
            });
        }
    }

    /**
     * Scans the source's songs for a key equal to trackKey, ignoring case, and hands that index to
     * the player; with no match nothing plays.
     */
    private static void resumePlayback(SongSourceModel source,
                                       String trackKey,
                                       long startPosition,
                                       boolean autoPlay) {
        if (source == null) {
            Log.error(TAG, "resumePlayback got a null source", new Exception());
        }
        else {
            SongList tracks = source.getSongs();
            Log.info(TAG, "source " + source + " loaded, looking for " + trackKey);
            for (int i = 0; i < tracks.list.size(); i++) {
                Song song = (Song) tracks.list.elementAt(i);
                if (song.getKey().equalsIgnoreCase(trackKey)) {
                    Log.error(TAG,
                              "found track: " + song.getKey() + " -- offlined? "
                                      + OfflineStore.getInstance().has(song));
                    long position = startPosition;
                    // Below API level 8 the start position is dropped: a remembered position of 95
                    // reaches the player as 95 on level 8 and above, and as 0 below it.
                    if (Build.VERSION.SDK_INT < 8) {
                        position = 0;
                    }
                    // autoPlay only chooses play or load; source, index and position are the same
                    // either way.
                    if (autoPlay) {
                        RDIOPlayer.getPlayer().play(source, i, position);
                    }
                    else {
                        RDIOPlayer.getPlayer().load(source, i, position);
                    }
                }
            }
        }
    }

    /**
     * Called when play/pause arrives with the player neither playing nor paused. Needs both
     * remembered keys non-empty; an empty position string means 0, otherwise it is parsed as a
     * long, so a non-numeric value throws NumberFormatException. If the session is not logged in,
     * a one-shot session listener is added before logIn is called, so it is in place when the
     * session reports ready and then starts play; a session error is only logged.
     */
    public static void restorePausedTrack() {
        Log.warning(TAG, "Play/Pause requested, but nothing playing or paused -- checking for saved paused track...");
        final String sourceKey = SettingsStore.get(PREF_REMEMBERED_SOURCE_KEY);
        final String trackKey = SettingsStore.get(PREF_REMEMBERED_TRACK_KEY);
        Log.info(TAG, "remembered state: " + sourceKey + " / " + trackKey);
        if (!TextUtils.isEmpty(sourceKey) && !TextUtils.isEmpty(trackKey)) {
            String positionStr = SettingsStore.get(PREF_REMEMBERED_POSITION_KEY);
            long position = 0;
            if (TextUtils.isEmpty(positionStr)) {
                position = 0;
            }
            else {
                position = Long.parseLong(positionStr);
            }
            // Copied to a final local so the anonymous session listener can capture it.
            final long finalPosition = position;

            Log.info(TAG, "remembered position: " + position);
            Log.info(TAG, "Found saved paused track, attempting to login, load, and resume playback");
            if (!Session.getInstance().isLoggedIn()) {
                // Uses the static context, so a live service instance is needed here.
                Toast.makeText(serviceContext, "Restoring your last Rdio session...", Toast.LENGTH_LONG).show();
                Log.info(TAG, "waiting for session to connect");
                Session.getInstance().addListener(new Session.SessionListener() {

                    @Override
                    public void onSessionReady() {
                        Session.getInstance().removeListener(this);
                        PlayerService.play(sourceKey, trackKey, finalPosition);
                    }

                    @Override
                    public void onSessionError(Exception e) {
                        Session.getInstance().removeListener(this);
                        Log.error(TAG, "Unable to log in to restore paused track", e);
                    }

                    @Override
                    public void onSessionConnecting() {
                    }
                });
                // Logs in with the user name and password kept in settings.
                String username = SettingsStore.getUserName();
                String password = SettingsStore.getPassword();
                Session.getInstance().logIn(username, password);
            }
            else {
                PlayerService.play(sourceKey, trackKey, position);
            }
        }
    }

    /**
     * Handles start intents. NEXT_ACTION skips to the next song. PLAYPAUSE_ACTION toggles by
     * state: playing saves the pause point and pauses, paused resumes, and any other state tries
     * restorePausedTrack. Null intents and other actions are ignored.
     */
    @Override
    protected void handleCommand(Intent intent, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            Log.info(TAG,
                     "onStart -- " + action);
            if (NEXT_ACTION.equals(action)) {
                player.nextSong();
            }
            else if (PLAYPAUSE_ACTION.equals(action)) {
                if (player.getState() == 1) {
                    rememberPausedTrack();
                    player.pause();
                }
                else if (player.getState() == 2) {
                    player.play();
                }
                else {
                    restorePausedTrack();
                }
            }
        }
    }

    /**
     * Turns the current song into an ongoing, non-clearable foreground notification whose tap
     * opens the now-playing screen; with no current song it cancels the notification instead.
     * FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, and
     * FLAG_IMMUTABLE keeps the wrapped intent from being changed by whoever sends it.
     */
    private void updateNotification() {
        Song song = player.getCurrentSong();
        if (song == null) {
            Log.warning(TAG, "Tried to update notification with null song");
            cancelNotification();
        }
        else {
            RemoteViews views = new RemoteViews(service.getPackageName(), R.layout.statusbar);
            views.setImageViewResource(R.id.icon, R.drawable.icn_play);
            views.setTextViewText(R.id.trackname, song.getName());
            // Artist and album share one text line, joined with " - ".
            views.setTextViewText(R.id.artistalbum, song.getArtist() + " - " + song.getAlbum());

            Notification status = new Notification();
            status.contentView = views;
            status.flags |= Notification.FLAG_ONGOING_EVENT;
            status.flags |= Notification.FLAG_NO_CLEAR;
            status.icon = R.drawable.icn_play;
            status.contentIntent = PendingIntent.getActivity(service,
                                                             0,
                                                             NowPlayingActivity.getIntent(service),
                                                             PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Log.warning(TAG, "Set foreground");
            service.enableForeground(NOTIFICATION_ID, status);
        }
    }

    private void cancelNotification() {
        service.disableForeground(NOTIFICATION_ID);
    }

    /**
     * Holds the partial wake lock while in state 1. Outside playback, immediate releases at once;
     * otherwise one check is scheduled 30000 ms later, and because it re-enters with immediate
     * true and re-tests isPlaying, the lock survives if playback resumed in that time. Example: a
     * pause at 0 s schedules the check, another change at 10 s adds none, playing again at 20 s
     * keeps the lock held, and the check at 30 s finds state 1 and does nothing.
     */
    private void updateWakeLock(boolean immediate) {
        if (isPlaying()) {
            if (!wakeLock.isHeld()) {
                Log.info("PlayerService", "Wakelock acquired");
                wakeLock.acquire();
            }
        }
        else {
            if (immediate) {
                Log.info("PlayerService", "Wakelock released");
                wakeLock.release();
            }
            else if (!wakeLockUpdatePending) {
                wakeLockUpdatePending = true;
                // push the update back 30 seconds unless something changes
                EventQueue.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        wakeLockUpdatePending = false;
                        updateWakeLock(true);
                    }
                }, 30000);
            }
        }
    }

    /**
     * Writes the current source key, track key and position to settings only when both source and
     * song are known; otherwise any earlier entry stays. Position is getCurrentTime() divided by
     * 1000 with integer truncation, so 95500 becomes 95, which restorePausedTrack later passes
     * back as the start position.
     */
    public static void rememberPausedTrack() {
        SongSourceModel currentSource = RDIOPlayer.getPlayer().getCurrentSongSource();
        Song currentTrack = RDIOPlayer.getPlayer().getCurrentSong();
        long position = RDIOPlayer.getPlayer().getCurrentTime() / 1000;
        Log.info(TAG,
                 "Remembering paused state for " + currentTrack + " -- " + currentSource);
        if ((currentSource != null) && (currentTrack != null)) {
            SettingsStore.put(PREF_REMEMBERED_SOURCE_KEY, currentSource.getKey());
            SettingsStore.put(PREF_REMEMBERED_TRACK_KEY, currentTrack.getKey());
            SettingsStore.put(PREF_REMEMBERED_POSITION_KEY, String.valueOf(position));
        }
    }

    /**
     * Writes empty strings rather than removing the keys; readers test with TextUtils.isEmpty, so
     * empty means nothing is remembered.
     */
    public static void clearPausedTrack() {
        Log.info(TAG, "clearing paused track state");
        SettingsStore.put(PREF_REMEMBERED_SOURCE_KEY, "");
        SettingsStore.put(PREF_REMEMBERED_TRACK_KEY, "");
        SettingsStore.put(PREF_REMEMBERED_POSITION_KEY, "");
    }

    /**
     * Broadcasts the action with the current song's key, artist, name, album and duration and the
     * source key when known, plus isPaused and isPlaying flags. Position is the raw getCurrentTime
     * value, not divided, and is added only when paused or playing. Every extra is logged, then
     * the widget provider is told of the same action.
     */
    private void notifyChange(String action) {
        Intent i = new Intent(action);

        if (player != null) {
            final Song currentSong = player.getCurrentSong();
            final SongSourceModel currentSource = player.getCurrentSongSource();
            if (currentSong != null) {
                i.putExtra("rdioTrackKey", currentSong.getKey());
                i.putExtra("artist", currentSong.getArtist());
                i.putExtra("track", currentSong.getName());
                i.putExtra("album", currentSong.getAlbum());
                i.putExtra("duration", currentSong.getDuration());
            }
            if (currentSource != null) {
                i.putExtra("rdioSourceKey", currentSource.getKey());
            }

            // States 1 and 2 are exclusive, so at most one of these two branches writes position.
            if (isPaused()) {
                i.putExtra("isPaused", true);
                i.putExtra("position", player.getCurrentTime());
            }
            else {
                i.putExtra("isPaused", false);
            }

            if (isPlaying()) {
                i.putExtra("isPlaying", true);
                i.putExtra("position", player.getCurrentTime());
            }
            else {
                i.putExtra("isPlaying", false);
            }
        }

        serviceContext.sendBroadcast(i);
        Log.info(TAG, "Broadcast intent for: " + action + " => "+i);
        Bundle b = i.getExtras();
        for (String key : b.keySet()) {
            Log.info(TAG, "\t"+key+" => "+(b.get(key).toString()));
        }

        widgetProvider.notifyChange(this, action);
    }
    
    public void playerIsBuffering(boolean buffering) {
    };

    /**
     * Each song change broadcasts META_CHANGED carrying the new song's metadata.
     */
    @Override
    public void playerSongChanged(Song song) {
        notifyChange(META_CHANGED);
    }

    @Override
    public void playerSourceChanged(SongSourceModel source) {
    };

    /**
     * Central reaction to state changes. Any state other than 2 clears the remembered pause point,
     * except the first such callback after construction. Media-button registration is refreshed on
     * every change; state 1 requests audio focus and shows the notification, any other state
     * cancels it. The wake-lock update is deferred so short pauses keep the lock. Example: a user
     * pause gives state 2, keeps the remembered entry, cancels the notification and schedules a
     * release check in 30 s.
     */
    @Override
    public void playerStateChanged(int state) {
        if (2 != state) {
            if (!addingListener) {
                clearPausedTrack();
            }
            else {
                addingListener = false;
            }
        }

        registerRemoteControl();

        if (1 == state) {
            requestAudioFocus();
            updateNotification();
        }
        else {
            cancelNotification();
        }
        notifyChange(PlayerService.PLAYSTATE_CHANGED);
        updateWakeLock(false);
    }

    public void playbackProgressChanged() {
    };

    @Override
    public void playbackProgressChanged(int positionSeconds, int total, int percent, int bufferingPercent) {
    };

    @Override
    public void playerPlayingElsewhere(boolean elsewhere) {
    };

    /**
     * Null when no song is current; getArtistName follows the same rule.
     */
    public String getTrackName() {
        final Song song = player.getCurrentSong();

        return (song != null) ? song.getName() : null;
    }

    public String getArtistName() {
        final Song song = player.getCurrentSong();

        return (song != null) ? song.getArtist() : null;
    }

    /**
     * State 1 is playing and 2 is paused; every other state counts as neither here.
     */
    public boolean isPlaying() {
        final int state = player.getState();
        return state == 1;
    }

    public boolean isPaused() {
        return player.getState() == 2;
    }

    /**
     * Looked up once when the class loads; null when AudioManager lacks the method, which makes
     * registerRemoteControl do nothing.
     */
    private static Method registerMediaButtonEventReceiver = null;
    static {
        initializeRemoteControlRegistrationMethods();
    }

    private static void initializeRemoteControlRegistrationMethods() {
        try {
            if (registerMediaButtonEventReceiver == null) {
                registerMediaButtonEventReceiver = AudioManager.class.getMethod("registerMediaButtonEventReceiver",
                                                                                ComponentName.class);
            }
        }
        catch (NoSuchMethodException nsme) {
            return;
        }
    }

    /**
     * Registers the receiver component for media-button events through the reflected method on
     * every state change; any failure is swallowed so state handling continues.
     */
    public void registerRemoteControl() {
        if (registerMediaButtonEventReceiver != null) {
            try {
                registerMediaButtonEventReceiver.invoke(audioManager, remoteControlResponder);
                Log.info(TAG, "Registered remote control receiver");
            }
            catch (Exception ex) {
                return;
            }
        }
    }

    /**
     * Filled by initialiseBluetoothMethods; the headset receiver tests the two Class fields for
     * null before using the rest.
     */
    private static int                  bluetoothAudioVideoDeviceClass;
    private static Class                bluetoothClassClass;
    private static Class                bluetoothDeviceClass;
    private static Method               bluetoothGetBluetoothClassMethod;
    private static Method               bluetoothGetMajorDeviceClassMethod;
    private static String               bluetoothDisconnectAction;
    
    static {
        initialiseBluetoothMethods();
    }

    /**
     * Resolves the Bluetooth classes, the disconnect action constant and two getters by name. Any
     * failure nulls the class fields, which turns off only the Bluetooth branch of the headset
     * receiver.
     */
    private static void initialiseBluetoothMethods() {
        try {
            bluetoothClassClass = Class.forName("android.bluetooth.BluetoothClass");
            bluetoothDeviceClass = Class.forName("android.bluetooth.BluetoothDevice");
            bluetoothDisconnectAction = (String) bluetoothDeviceClass.getField("ACTION_ACL_DISCONNECTED").get(null);
            bluetoothAudioVideoDeviceClass = 1024; // BluetoothClass.Device.Major.AUDIO_VIDEO;
            bluetoothGetBluetoothClassMethod = bluetoothDeviceClass.getMethod("getBluetoothClass", (Class[]) null);
            bluetoothGetMajorDeviceClassMethod =
                    bluetoothClassClass.getMethod("getMajorDeviceClass", (Class[]) null);
            Log.info(TAG, "Found Android Bluetooth classes & methods, enabling Bluetooth disconnect awareness");
        }
        catch (Exception ex2) {
            bluetoothClassClass = null;
            bluetoothDeviceClass = null;
            Log.warning(TAG,
                        "Couldn't find Android Bluetooth classes & methods, disabling Bluetooth disconnect awareness");
        }
    }

    /**
     * Reflective handles and constant values for audio focus, filled once by
     * initialiseAudioFocusMethods. pausedByTransientFocusLoss and savedVolume are static, so every
     * instance shares them; savedVolume of -1 means no volume is waiting to be restored.
     */
    private static Class focusChangeListenerClass;
    private static Method requestAudioFocusMethod;
    private static Method abandonAudioFocusMethod;
    private static int AUDIOFOCUS_GAIN;
    private static int AUDIOFOCUS_GAIN_TRANSIENT;
    private static int AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;
    private static int AUDIOFOCUS_LOSS;
    private static int AUDIOFOCUS_LOSS_TRANSIENT;
    private static int AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
    private static int STREAM_MUSIC;
    private static boolean pausedByTransientFocusLoss;
    private static int savedVolume;
    /**
     * Dynamic proxy implementing the focus-listener interface; it stays null if that interface was
     * not found, and the same object is passed to both request and abandon.
     */
    private Object audioFocusListener;
    
    static {
        initialiseAudioFocusMethods();
    }

    /**
     * Finds the nested OnAudioFocusChangeListener by its simple name and returns early if it is
     * absent, leaving both method handles null so focus requests and abandons do nothing.
     * Otherwise it resolves requestAudioFocus and abandonAudioFocus and reads the focus and stream
     * constants from AudioManager; each listed exception type is logged and ends the lookup at
     * that point.
     */
    private static void initialiseAudioFocusMethods() {
        try {
            focusChangeListenerClass = null;
            for (Class amClass : AudioManager.class.getDeclaredClasses()) {
                if (amClass.getSimpleName().equals("OnAudioFocusChangeListener") ) {
                    focusChangeListenerClass = amClass;
                    break;
                }
            }
            if( focusChangeListenerClass == null ) {
                return;
            }

            if( requestAudioFocusMethod == null ) {
                requestAudioFocusMethod = AudioManager.class.getMethod("requestAudioFocus",
                                                                       focusChangeListenerClass,
                                                                       int.class,
                                                                       int.class);
            }
            if( abandonAudioFocusMethod == null ) {
                abandonAudioFocusMethod = AudioManager.class.getMethod("abandonAudioFocus",
                                                                       focusChangeListenerClass);
            }
            
            Field field;
            field = AudioManager.class.getDeclaredField("AUDIOFOCUS_GAIN");
            // The fields are static, so the object passed to getInt is ignored.
            AUDIOFOCUS_GAIN = field.getInt(AudioManager.class);
            field = AudioManager.class.getDeclaredField("AUDIOFOCUS_GAIN_TRANSIENT");
            AUDIOFOCUS_GAIN_TRANSIENT = field.getInt(AudioManager.class);
            field = AudioManager.class.getDeclaredField("AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
            AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK = field.getInt(AudioManager.class);
            field = AudioManager.class.getDeclaredField("AUDIOFOCUS_LOSS");
            AUDIOFOCUS_LOSS = field.getInt(AudioManager.class);
            field = AudioManager.class.getDeclaredField("AUDIOFOCUS_LOSS_TRANSIENT");
            AUDIOFOCUS_LOSS_TRANSIENT = field.getInt(AudioManager.class);
            field = AudioManager.class.getDeclaredField("AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
            AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK = field.getInt(AudioManager.class);
            field = AudioManager.class.getDeclaredField("STREAM_MUSIC");
            STREAM_MUSIC = field.getInt(AudioManager.class);

        } catch (java.lang.NoSuchMethodException nsme) {
            Log.error(TAG, "no such method");
            nsme.printStackTrace();
        }
        catch (SecurityException e) {
            Log.error(TAG, "security exception");
            e.printStackTrace();
        }
        catch (NoSuchFieldException e) {
            Log.error(TAG, "no such field");
            e.printStackTrace();
        }
        catch (IllegalArgumentException e) {
            Log.error(TAG, "illegal argument exception");
            e.printStackTrace();
        }
        catch (IllegalAccessException e) {
            Log.error(TAG, "illegal access exception");
            e.printStackTrace();
        }
    }

    /**
     * Asks for full focus on the music stream using the reflected constants; called when the
     * player enters state 1. Errors are swallowed.
     */
    protected void requestAudioFocus() {
        if (requestAudioFocusMethod != null) {
            try {
                AudioManager audioManager =(AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
                requestAudioFocusMethod.invoke(audioManager,
                                               audioFocusListener,
                                               STREAM_MUSIC,
                                               AUDIOFOCUS_GAIN);
                Log.info(TAG, "Requested audio focus");
            }
            catch (Exception ex) {
                return;
            }
        }
    }

    /**
     * Gives up focus held through the same proxy object; called from onDestroy.
     */
    protected void abandonAudioFocus() {
        if (abandonAudioFocusMethod != null) {
            try {
                AudioManager audioManager =(AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
                abandonAudioFocusMethod.invoke(audioManager, audioFocusListener);
                Log.info(TAG, "Abandoned audio focus");
            }
            catch (Exception ex) {
                return;
            }
        }
    }

    /**
     * Builds the proxy only when the interface was found; calls made on it, including
     * onAudioFocusChange, are routed to FocusChangeListenerInvocationHandler.
     */
    protected void instantiateAudioFocusListener() {
        if (focusChangeListenerClass != null) {
            InvocationHandler handler = new FocusChangeListenerInvocationHandler();
            audioFocusListener = Proxy.newProxyInstance(focusChangeListenerClass.getClassLoader(),
                                                        new Class[] { focusChangeListenerClass },
                                                        handler);
        }
    }

    /**
     * Acts only on onAudioFocusChange. Permanent loss pauses and saves the pause point, clearing
     * the transient flag so regained focus will not resume. Transient loss, with or without
     * ducking allowed, pauses without saving and sets the flag. On gain, a player paused by
     * transient loss resumes, and a playing player with a saved volume gets that volume back.
     * Example: a short interruption gives LOSS_TRANSIENT (pause, flag true) and then GAIN (play,
     * flag false).
     */
    public class FocusChangeListenerInvocationHandler implements InvocationHandler {
        private final static String TAG = "FocusChangeListener";
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if( method.getName().equals("onAudioFocusChange") ) {
                // The only argument is the focus change code, boxed as an Integer when it reaches
                // the proxy.
                int focusChange = ((Integer)args[0]).intValue();
                AudioManager audioManager =(AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
                if (focusChange == AUDIOFOCUS_LOSS) {
                    Log.info(TAG, "Audio focus change: AUDIOFOCUS_LOSS");
                    if (isPlaying()) {
                        Log.info(TAG, "Pausing due to loss of audio focus");
                        pausedByTransientFocusLoss = false;
                        savedVolume = -1;
                        rememberPausedTrack();
                        RDIOPlayer.getPlayer().pause();
                    }
                }
                else if ((focusChange == AUDIOFOCUS_LOSS_TRANSIENT) ||
                         (focusChange == AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)) {
                    Log.info(TAG, "Audio focus change: AUDIOFOCUS_LOSS_TRANSIENT");
                    if (isPlaying()) {
                        Log.info(TAG, "Pausing due to loss of audio focus");
                        pausedByTransientFocusLoss = true;
                        savedVolume = -1;
                        RDIOPlayer.getPlayer().pause();
                    }
                }
                else if (focusChange == AUDIOFOCUS_GAIN) {
                    Log.info(TAG, "Audio focus change: AUDIOFOCUS_GAIN");
                    if (!isPlaying() && pausedByTransientFocusLoss) {
                        Log.info(TAG, "Resuming playback due to gaining audio focus");
                        pausedByTransientFocusLoss = false;
                        savedVolume = -1;
                        RDIOPlayer.getPlayer().play();
                    }
                    else if (isPlaying() && (savedVolume >= 0)) {
                        Log.info(TAG, "Unducking volume to regaining audio focus");
                        pausedByTransientFocusLoss = false;
                        audioManager.setStreamVolume(STREAM_MUSIC, savedVolume, 0);
                        savedVolume = -1;
                    }
                }
            }
            return null;
        }
    }

    @Override public void onSessionConnecting() {
        // noop
    }
    /**
     * Tells the server the player is active, but only when the session is online and the player is
     * in state 1.
     */
    @Override public void onSessionReady() {
        if( !Session.getInstance().isOffline() && isPlaying() ) {
            Server.getInstance().updateActivePlayer(true, null);
        }
    }
    @Override public void onSessionError(Exception e) {
        // noop
    }

    @Override public void onForegroundStateChanged(boolean appInForeground) {}
}
