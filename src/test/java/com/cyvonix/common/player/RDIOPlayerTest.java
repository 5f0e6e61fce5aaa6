/*
 * Plays album 101 through the shared player and checks three things: what a listener hears, which
 * bytes the media player received, and which usage events reach the server. setUp signs in a paid
 * account, notes how many events it already holds, and attaches a Heard listener. tearDown
 * detaches it, stops playback, waits for pending events to upload, and resets shuffle, repeat mode
 * and the paid flag, since the player and account outlive each test. Every check on asynchronous
 * playback comes after an AppHost.waitFor that runs the main looper until the needed state
 * appears.
 */
package com.cyvonix.common.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.cyvonix.android.player.MediaHost;
import com.cyvonix.android.ui.R;
import com.cyvonix.android.ui.SettingsActivity;
import com.cyvonix.common.data.Album;
import com.cyvonix.common.data.Song;
import com.cyvonix.common.data.SongSourceModel;
import com.cyvonix.common.local.UserEventLog;
import com.cyvonix.host.AppHost;
import com.cyvonix.host.HostTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Account;

/** Playback of an album from the stand-in through ContentServer into Robolectric's MediaPlayer. */
@RunWith(HostTestRunner.class)
public class RDIOPlayerTest {
    private final Heard heard = new Heard();
    private Account account;
    /**
     * Index into account.events where this test's events begin; events() reads from here on.
     */
    private int eventsBefore;
    private RDIOPlayer player;

    @Before
    public void setUp() {
        MediaHost.install(300_000);
        AppHost.signIn("listener@example.com", "listen-up");
        account = AppHost.server().account("listener@example.com");
        account.paid = true;
        eventsBefore = account.events.size();
        player = RDIOPlayer.getPlayer();
        player.addListener(heard);
        heard.states.clear();
        heard.songs.clear();
    }

    @After
    public void tearDown() {
        player.removeListener(heard);
        player.stop();
        // A reply still on its way when the test ends would be dropped with the main looper's queue.
        AppHost.waitFor("events uploaded", () -> UserEventLog.getInstance().getPendingEvents() == 0);
        player.setShuffle(false);
        player.setRepeatMode(0);
        account.paid = false;
    }

    private void playAlbum(int index) {
        Album album = Album.albumWithID(101);
        // play with a start index needs the album's details and song list loaded first.
        AppHost.waitFor("album", () -> album.hasLoadedDetails() && album.getSongs() != null);
        player.play(album, index);
    }

    private void waitForSong(long id) {
        // Matching the song id as well as state 1 keeps an earlier song from ending the wait.
        AppHost.waitFor("playing " + id, () -> player.getState() == 1 && player.getCurrentSong().getID() == id);
    }

    /** The usage events uploaded since the test began, as "type", "type id" or "type playTime". */
    private List<String> events() {
        List<String> out = new ArrayList<>();
        // subList is a view of the server's list, so it is read and formatted inside the block,
        // under the server object's monitor, and not handed out.
        synchronized (AppHost.server()) {
            for (JSONObject e : account.events.subList(eventsBefore, account.events.size())) {
                String type = e.optString("type");
                // An event with an id shows as e.g. "play 1001", one with playTime as "time 30",
                // and any other as its bare type, e.g. "finish"; the id wins if both are present.
                out.add(e.has("id") ? type + " " + e.opt("id") : e.has("playTime") ? type + " " + e.opt("playTime") : type);
            }
        }
        return out;
    }

    private void waitForEvents(String... expected) {
        // Waits for an exact, ordered match of the whole list, so any extra or missing event keeps
        // it waiting.
        AppHost.waitFor("events " + String.join(", ", expected), () -> events().equals(List.of(expected)));
    }

    @Test
    public void aPaidAccountPlaysAnAlbumThroughTheContentServer() {
        player.play(Album.albumWithID(101));
        waitForSong(1001);
        assertEquals(List.of(1001L), heard.songs);
        // Exactly two state changes reached the listener, ending at 1.
        assertEquals(List.of(0, 1), heard.states);
        // The media player was handed a URL on the app's local content server, not the remote
        // file.
        assertTrue(MediaHost.urls.get(0), MediaHost.urls.get(0).startsWith("http://127.0.0.1:17541/m/"));
        // The body it read is the mp3-low file unchanged.
        assertArrayEquals(AppHost.server().audio(1001, "mp3-low"), MediaHost.bodies.get(0));
        waitForEvents("play 1001");
        JSONObject play = account.events.get(eventsBefore);
        assertEquals("a", play.optString("sourceType"));
        assertEquals(101, play.optLong("sourceID"));
    }

    @Test
    public void pauseSeekNextAndPreviousChangeWhatListenersHear() {
        playAlbum(0);
        waitForSong(1001);
        player.pause();
        // Pause adds 2 and resume adds 1 again; comparing the whole list also shows that no other
        // state change came in between.
        AppHost.waitFor("paused", () -> heard.states.equals(List.of(0, 1, 2)));
        player.play();
        AppHost.waitFor("resumed", () -> heard.states.equals(List.of(0, 1, 2, 1)));

        player.seekTo(100);
        AppHost.waitFor("progress at 100 s", () -> heard.positions.stream().anyMatch(p -> p >= 100));
        // seekTo(100) gives a current time of at least 100_000, so seekTo takes seconds and
        // getCurrentTime returns milliseconds.
        assertTrue(player.getCurrentTime() >= 100_000);
        // The seek adds no event of its own; the log holds the play and a time event with playTime
        // 30.
        waitForEvents("play 1001", "time 30");

        player.nextSong();
        waitForSong(1002);
        // Skipping after the seek to 100 s is logged as "skip 100", before the next song's play.
        waitForEvents("play 1001", "time 30", "skip 100", "play 1002");

        player.previousOrRewindSong();
        waitForSong(1001);
        player.seekTo(50);
        AppHost.waitFor("progress at 50 s", () -> player.getCurrentTime() >= 50_000);
        // Cleared so that only positions reported after the rewind count.
        heard.positions.clear();
        // Right after a skip, previous went back to 1001; 50 s into a song it rewinds the same
        // song instead, seen as a position under 3 s and no new entry in heard.songs.
        player.previousOrRewindSong();
        AppHost.waitFor("rewound", () -> !heard.positions.isEmpty() && heard.positions.get(heard.positions.size() - 1) < 3);
        assertEquals(List.of(1001L, 1002L, 1001L), heard.songs);
    }

    @Test
    public void aFinishedSongIsFollowedByTheNextOneOrAgainOnRepeatOne() {
        playAlbum(0);
        waitForSong(1001);
        // Seeking to 299 lets the song end by itself, so the log shows "finish" rather than "skip"
        // before 1002 plays.
        player.seekTo(299);
        waitForSong(1002);
        waitForEvents("play 1001", "time 30", "finish", "play 1002");

        // Repeat mode 2 plays 1002 again after it ends: the log gains a second "play 1002", yet
        // heard.songs keeps two entries, so no song change is reported for the repeat.
        player.setRepeatMode(2);
        player.seekTo(299);
        waitForEvents("play 1001", "time 30", "finish", "play 1002", "time 30", "finish", "play 1002");
        waitForSong(1002);
        assertEquals(List.of(1001L, 1002L), heard.songs);
    }

    @Test
    public void afterTheLastSongOnlyRepeatAllOrShuffleGoOn() {
        playAlbum(2);
        waitForSong(1003);
        player.nextSong();
        // With no repeat and no shuffle, next on the last song stops in state 3 with a null song,
        // which Heard records as -1.
        AppHost.waitFor("stopped at the end", () -> player.getState() == 3 && heard.songs.get(heard.songs.size() - 1) == -1L);

        // Repeat mode 1 wraps from 1003 back to 1001.
        player.setRepeatMode(1);
        playAlbum(2);
        waitForSong(1003);
        player.nextSong();
        waitForSong(1001);

        player.setRepeatMode(0);
        player.setShuffle(true);
        playAlbum(2);
        waitForSong(1003);
        player.nextSong();
        // Only checks that the shuffled song is not 1003.
        AppHost.waitFor("a shuffled song", () -> player.getState() == 1 && player.getCurrentSong().getID() != 1003);
        assertTrue(player.isShuffling());

        // Shuffle switched on after a whole repeat-all pass, or at its last song, still goes on to another song.
        player.setShuffle(false);
        player.setRepeatMode(1);
        // In the pass with last 1001, the album plays through and wraps back to 1001 before
        // shuffle is switched on; in the pass with 1003, shuffle goes on at the last song. Either
        // way, next must reach a song other than last.
        for (long last : new long[] {1001, 1003}) {
            playAlbum(0);
            // Waits on each song so the next press does not overtake the player.
            for (long id = 1002; id <= 1003; id++) {
                player.nextSong();
                waitForSong(id);
            }
            if (last == 1001) {
                player.nextSong();
                waitForSong(1001);
            }
            player.setShuffle(true);
            player.nextSong();
            AppHost.waitFor("a song after " + last, () -> player.getState() == 1 && player.getCurrentSong().getID() != last);
            player.setShuffle(false);
        }
    }

    /** An unpaid account hears 30-second clips: the first part of the song file, no more. */
    @Test
    public void anUnpaidAccountHearsThirtySecondClips() {
        // Overrides the paid flag that setUp set; tearDown clears it anyway.
        account.paid = false;
        playAlbum(0);
        waitForSong(1001);
        byte[] clip = MediaHost.bodies.get(0), song = AppHost.server().audio(1001, "mp3-low");
        assertTrue(clip.length > 0 && clip.length < song.length);
        // The clip must be a strict prefix of the mp3-low file: shorter, and equal byte for byte
        // over its whole length.
        assertArrayEquals(Arrays.copyOf(song, clip.length), clip);
    }

    /** Another device of the account takes over playback: this app's next song request is told so, playback pauses and the screen says so. */
    @Test
    public void playbackTakenOverElsewherePausesAndTellsTheUser() throws IOException {
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        playAlbum(0);
        waitForSong(1001);
        // Another client of the same account claims the active player; this app only learns of it
        // on its next song request, so seeking to 299 ends the song to force that request.
        AppHost.callAsAnotherClient(account, "updateActivePlayer/", "player=second-device");
        player.seekTo(299);
        String title = screen.getString(R.string.playingElsewhereDialog_Title);
        AppHost.waitFor("the playing-elsewhere dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        // Playback has moved on to 1002 but is held in state 2, which the wait labels paused.
        AppHost.waitFor("paused on the next song", () -> player.getState() == 2 && player.getCurrentSong().getID() == 1002);
    }

    /**
     * Keeps the callbacks in copy-on-write lists, so the test thread can read them while callbacks
     * append.
     */
    static class Heard implements RDIOPlayer.Listener {
        final List<Integer> states = new CopyOnWriteArrayList<>();
        final List<Long> songs = new CopyOnWriteArrayList<>();
        final List<Integer> positions = new CopyOnWriteArrayList<>();

        public void playerStateChanged(int state) {
            states.add(state);
        }

        public void playerSourceChanged(SongSourceModel source) {
        }

        public void playerSongChanged(Song song) {
            // A null song, as when playback stops at the end, is recorded as -1.
            songs.add(song == null ? -1L : song.getID());
        }

        public void playerIsBuffering(boolean buffering) {
        }

        /**
         * Only the position in seconds is kept.
         */
        public void playbackProgressChanged(int positionSeconds, int durationSeconds, int percentComplete, int percentLoaded) {
            positions.add(positionSeconds);
        }

        public void playerPlayingElsewhere(boolean logout) {
        }
    }
}
