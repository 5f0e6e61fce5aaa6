/*
 * Drives the playback service as the app starts it, against the host's server and a media player
 * that fetches each track URL. setUp installs that player, signs in and keeps both the server's
 * account record and the player; tests change the account's fields directly and sign in again
 * where the app must see the change. tearDown stops playback, then waits for the user's pub/sub
 * topic to lose its subscriber and for the event log to empty, so a later test starts with
 * neither. Widgets are read through shadows, media buttons arrive as ordered broadcasts, and the
 * third-party API is called through a forwarding binder.
 */
package com.cyvonix.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvonix.android.api.services.IRdioService;
import com.cyvonix.android.player.MediaHost;
import com.cyvonix.android.player.RemoteControlReceiver;
import com.cyvonix.android.ui.ArtistListActivity;
import com.cyvonix.android.ui.R;
import com.cyvonix.android.ui.RdioAppWidgetProviderIntermediate;
import com.cyvonix.android.ui.RdioAppWidgetProviderLarge;
import com.cyvonix.android.ui.RdioAppWidgetProviderSmall;
import com.cyvonix.common.data.Album;
import com.cyvonix.common.local.SettingsStore;
import com.cyvonix.common.local.UserEventLog;
import com.cyvonix.common.net.Session;
import com.cyvonix.common.player.RDIOPlayer;
import com.cyvonix.host.AppHost;
import com.cyvonix.host.HostTestRunner;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowAudioManager;

import standin.Account;

/** RdioService as the app starts it: its plugins, the widgets, media buttons, pub/sub and the third-party API. */
@RunWith(HostTestRunner.class)
public class RdioServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The server's record for the signed-in user; tests set paid and trialEnd on it, and tearDown
     * clears paid so the next test starts unpaid.
     */
    private Account account;
    private RDIOPlayer player;

    @Before
    public void setUp() {
        // Every prepared track reports 300,000 ms, five minutes, which leaves room for the
        // 42-second resume position checked below.
        MediaHost.install(300_000);
        AppHost.signIn("listener@example.com", "listen-up");
        account = AppHost.server().account("listener@example.com");
        player = RDIOPlayer.getPlayer();
    }

    @After
    public void tearDown() {
        // Stopping comes first because the user's pub/sub subscription ends when playback stops;
        // the two waits then keep a later test from seeing a leftover subscriber or pending
        // events.
        player.stop();
        AppHost.waitFor("pub/sub closed", () -> AppHost.server().pubsub().subscribers("/user/" + account.id) == 0);
        AppHost.waitFor("events uploaded", () -> UserEventLog.getInstance().getPendingEvents() == 0);
        account.paid = false;
    }

    private void playAlbum() {
        // paid is set before playing and cleared again in tearDown; the wait then needs song 1001
        // current in state 1.
        account.paid = true;
        player.play(Album.albumWithID(101));
        waitFor(1, 1001);
    }

    private void waitFor(int state, long song) {
        // The null check lets the condition be polled before any song is loaded; state and song
        // must match in the same poll.
        AppHost.waitFor("state " + state + " on " + song, () -> player.getState() == state && player.getCurrentSong() != null && player.getCurrentSong().getID() == song);
    }

    @Test
    public void theAppsStartBringsUpRdioServiceWithItsPlayerAndSyncPlugins() {
        // No action is taken here: the app's start and setUp's sign-in must already have made the
        // service PlayerService's context and created the sync service.
        assertSame(RdioService.getInstance(), PlayerService.context());
        assertNotNull(SyncService.getInstance());
    }

    @Test
    public void aPlayStateChangeShowsTheTrackOnEveryWidget() {
        // All three widget sizes are created before playback, so the play must reach each of them.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int[] ids = {
            widgets.createWidget(RdioAppWidgetProviderSmall.class, R.layout.widget_small),
            widgets.createWidget(RdioAppWidgetProviderIntermediate.class, R.layout.widget_intermediate),
            widgets.createWidget(RdioAppWidgetProviderLarge.class, R.layout.widget_large) };
        playAlbum();
        // Polls until every widget shows the track and the pause icon; a single widget that
        // doesn't match yet makes the whole check false.
        AppHost.waitFor("widgets", () -> {
            for (int id : ids) {
                View v = widgets.getViewFor(id);
                if (!"Harbour Lights".equals(text(v, R.id.widget_track)) || icon(v) != R.drawable.player_pause) return false;
            }
            return true;
        });
        // The artist text and the vertical body are checked on the large widget alone.
        View large = widgets.getViewFor(ids[2]);
        assertEquals("The Paper Lanterns", text(large, R.id.widget_artist));
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) large.findViewById(R.id.widget_body)).getOrientation());

        player.pause();
        // After pause, the small widget is the one watched for the icon to turn back to play.
        AppHost.waitFor("play icon", () -> icon(widgets.getViewFor(ids[0])) == R.drawable.player_play);
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private static int icon(View widget) {
        // Compares by the resource the drawable was created from, as the shadow records it,
        // because a drawable can't be compared with an R.drawable id.
        return shadowOf(((ImageView) widget.findViewById(R.id.widget_playpause)).getDrawable()).getCreatedFromResId();
    }

    /** A key event as the system sends it: an ordered broadcast, delivered before the next one is sent. */
    private void send(int action, int keyCode) {
        context.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)), null);
        // Idling the main looper is what delivers the broadcast before the next send; without it a
        // down and an up could both be queued before any receiver ran.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void press(int keyCode) {
        // A down followed by an up makes one click.
        send(KeyEvent.ACTION_DOWN, keyCode);
        send(KeyEvent.ACTION_UP, keyCode);
    }

    @Test
    public void mediaButtonsDriveThePlayer() {
        playAlbum();
        // Play/pause moves the player to state 2 and saves the current track as "t" followed by
        // its id; the second press returns it to state 1.
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        waitFor(2, 1001);
        assertEquals("t1001", SettingsStore.get(PlayerService.PREF_REMEMBERED_TRACK_KEY));
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        waitFor(1, 1001);
        // Next and previous move between songs 1001 and 1002 and stay in state 1.
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        waitFor(1, 1002);
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        waitFor(1, 1001);
        // A headset button held down skips; a click pauses.
        for (int i = 0; i < 6; i++) send(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
        send(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
        waitFor(1, 1002);
        // A single click on 1002 then gives state 2, as play/pause did.
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        waitFor(2, 1002);
        press(KeyEvent.KEYCODE_MEDIA_STOP);
        AppHost.waitFor("stopped", () -> player.getState() == 3);
    }

    /** With nothing loaded, play restores the track a pause saved, at its position. */
    @Test
    public void thePlayButtonWithNothingLoadedResumesTheSavedTrack() {
        // The settings store holds strings: the source "a101", the track "t1002" and a position in
        // seconds, so "42" must resume at or past 42,000 ms of the current time.
        account.paid = true;
        SettingsStore.put(PlayerService.PREF_REMEMBERED_SOURCE_KEY, "a101");
        SettingsStore.put(PlayerService.PREF_REMEMBERED_TRACK_KEY, "t1002");
        SettingsStore.put(PlayerService.PREF_REMEMBERED_POSITION_KEY, "42");
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        waitFor(1, 1002);
        assertTrue(player.getCurrentTime() >= 42_000);
    }

    /**
     * Not signed in, play waits for the sign-in and restores the saved track once: a later sign-in leaves what plays.
     * A restore whose sign-in fails is dropped.
     */
    @Test
    public void theSavedTrackRestoredThroughASignInIsRestoredOnce() {
        // First pass: the restore is asked for while a wrong-password sign-in is under way, so it
        // waits on that sign-in; once it has failed, a correct sign-in must not revive it, and the
        // player stays in state 3.
        account.paid = true;
        SettingsStore.put(PlayerService.PREF_REMEMBERED_SOURCE_KEY, "a101");
        SettingsStore.put(PlayerService.PREF_REMEMBERED_TRACK_KEY, "t1002");
        Session.getInstance().logIn("listener@example.com", "not-the-password");
        PlayerService.restorePausedTrack();
        AppHost.waitFor("the failed sign-in", () -> !Session.getInstance().isConnecting());
        AppHost.signIn("listener@example.com", "listen-up");
        AppHost.settle("the sign-in's listeners to be done");
        assertEquals(3, player.getState());

        // As at the app's start: a sign-in is under way, so the session is not signed in yet when play is pressed.
        Session.getInstance().logIn("listener@example.com", "listen-up");
        // The restore now waits for this sign-in and plays t1002; playing album 102 then moves to
        // 1004, and a further sign-in must leave 1004 playing rather than restore the saved track
        // a second time.
        PlayerService.restorePausedTrack();
        waitFor(1, 1002);
        player.play(Album.albumWithID(102));
        waitFor(1, 1004);
        AppHost.signIn("listener@example.com", "listen-up");
        AppHost.settle("the sign-in's listeners to be done");
        assertEquals(1004, player.getCurrentSong().getID());
    }

    /** A screen in front takes the media buttons, and gives them back when it leaves. */
    @Test
    @Config(shadows = MediaButtonReceivers.class)
    public void aScreenHoldsTheMediaButtonsWhileInFront() {
        // setup() brings the screen to the front, which registers the app's media button receiver;
        // pausing the screen must leave none registered.
        ActivityController<ArtistListActivity> screen = Robolectric.buildActivity(ArtistListActivity.class).setup();
        assertEquals(Set.of(new ComponentName(context, RemoteControlReceiver.class)), MediaButtonReceivers.registered);
        screen.pause();
        assertEquals(Set.of(), MediaButtonReceivers.registered);
    }

    /** The device's record of the registered media button receivers. */
    @Implements(AudioManager.class)
    public static class MediaButtonReceivers extends ShadowAudioManager {
        /**
         * Static so the test can read what the shadow recorded; a set, so registering the same
         * receiver twice still counts once.
         */
        static final Set<ComponentName> registered = new HashSet<>();

        @Implementation
        protected void registerMediaButtonEventReceiver(ComponentName receiver) {
            registered.add(receiver);
        }

        @Implementation
        protected void unregisterMediaButtonEventReceiver(ComponentName receiver) {
            registered.remove(receiver);
        }
    }

    @Test
    public void pubSubIsSubscribedToTheUsersTopicWhilePlaying() {
        // The topic is per user: exactly one subscriber while playing and none once stopped.
        String topic = "/user/" + account.id;
        playAlbum();
        AppHost.waitFor("subscribed", () -> AppHost.server().pubsub().subscribers(topic) == 1);
        player.stop();
        AppHost.waitFor("unsubscribed", () -> AppHost.server().pubsub().subscribers(topic) == 0);
    }

    /** Conscrypt off: with it as the first provider, the JDK's TLS server in the stand-in cannot start a handshake. */
    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void anotherAppBindingTheApiGetsTheUserNameAndAPlaybackToken() throws Exception {
        AppHost.server().startFixedHosts();
        // onBind is called directly with the API's action, giving the binder another app would
        // receive.
        IBinder binder = RdioService.getInstance().onBind(new Intent("com.cyvonix.android.api.services.IRdioService"));
        // Wrapping the service's binder in a plain Binder that only forwards transact hides the
        // local interface, so asInterface returns the AIDL proxy and every call is marshalled
        // through Parcels as it would be across processes.
        IRdioService api = IRdioService.Stub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return binder.transact(code, data, reply, flags);
            }
        });
        // The unpaid account reports type 0; the right consumer secret yields the server's token
        // for this user, and a wrong secret yields null.
        assertEquals("Lee Listener", api.getUsername());
        assertEquals(0, api.getUserSubscriptionType());
        assertEquals(AppHost.server().playbackToken("standin-test-consumer", "listener@example.com"),
                api.getPlaybackToken("standin-test-consumer", "standin-test-secret"));
        assertNull(api.getPlaybackToken("standin-test-consumer", "wrong-secret"));

        // The trial end is kept for restoring; five days is 5 * 24 * 3600 * 1000 = 432,000,000 ms
        // ahead. Each sign-in reloads the account, so a paid account inside its trial reports 1,
        // and with the old trial end back it reports 3.
        long trialEnded = account.trialEnd;
        account.paid = true;
        account.trialEnd = System.currentTimeMillis() + 5 * 24 * 3600 * 1000L;
        AppHost.signIn("listener@example.com", "listen-up");
        assertEquals(1, api.getUserSubscriptionType());
        account.trialEnd = trialEnded;
        AppHost.signIn("listener@example.com", "listen-up");
        assertEquals(3, api.getUserSubscriptionType());
    }
}
