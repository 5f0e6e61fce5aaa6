/*
 * Drives the launcher's create-shortcut flow through the app's list screens, then checks that the
 * shortcut each picker returns opens Now Playing and starts the chosen source. picker builds a
 * signed-in list screen from an ACTION_CREATE_SHORTCUT intent, and pick waits for a row and taps
 * it. shortcut checks the finished picker's result, and plays launches that result and waits on
 * the shared player. For albums the artist picker starts the album picker for a result:
 * albumPicker builds that screen from the recorded intent, and answer feeds its result back once
 * it has finished or backed out.
 */
package com.cyvonix.android.ui;

import static com.cyvonix.android.ui.CollectionScreensTest.rows;
import static com.cyvonix.android.ui.CollectionScreensTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.cyvonix.android.player.MediaHost;
import com.cyvonix.common.local.SettingsStore;
import com.cyvonix.common.player.RDIOPlayer;
import com.cyvonix.host.AppHost;
import com.cyvonix.host.HostTestRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Launcher shortcuts: the pickers hand back a shortcut, and launching it plays in Now Playing. */
@RunWith(HostTestRunner.class)
public class ShortcutTest {
    static final String EMAIL = "listener@example.com";

    @Before
    public void setUp() {
        MediaHost.install(300_000);
        // The paid flag is account state on the server and outlives the test, so tearDown clears
        // it again.
        AppHost.server().account(EMAIL).paid = true;
    }

    @After
    public void tearDown() {
        // getPlayer is static and hands back the same player to every test, so playback left
        // running would carry into the next one.
        RDIOPlayer.getPlayer().stop();
        AppHost.server().account(EMAIL).paid = false;
    }

    /** The signed-in user's launcher asks the named component for a shortcut. */
    static <T extends BaseListActivity<?>> T picker(Class<T> cls, String component) {
        AppHost.signIn(EMAIL, "listen-up");
        // The class name is the package plus the suffix, e.g. ".ShortcutChooseAlbum" gives
        // com.cyvonix.android.ui.ShortcutChooseAlbum, while the activity actually built is cls.
        Intent ask = new Intent(Intent.ACTION_CREATE_SHORTCUT).setClassName(RuntimeEnvironment.getApplication(), "com.cyvonix.android.ui" + component);
        // setup() takes the screen through create, start and resume, so its list has begun loading
        // when get returns it.
        return Robolectric.buildActivity(cls, ask).setup().get();
    }

    /** Taps the row that shows the name, once the list has it. */
    static void pick(BaseListActivity<?> list, String name) {
        // Rows arrive asynchronously, so this waits first; the match uses contains, so a row
        // holding the name among other text counts.
        AppHost.waitFor(name + " in the list", () -> rows(list.getListView()).stream().anyMatch(r -> r.contains(name)));
        tap(list.getListView(), name);
    }

    /** In the album-shortcut picker, taps the artist and opens the album picker that it asks for. */
    static AlbumListActivity albumPicker(ArtistListActivity artists, String artist) {
        pick(artists, artist);
        // The artist picker answers a row tap by starting the album picker for a result, and
        // Robolectric only records that intent, so the album screen is built from it here.
        Intent albumsAsked = shadowOf(artists).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(AlbumListActivity.class, albumsAsked).setup().get();
    }

    /** The album picker's result reaches the artist picker that asked for it. */
    static void answer(ArtistListActivity artists, AlbumListActivity albums) {
        // Hands the album picker's result code and intent to the artist picker as onActivityResult
        // would, matched by the intent the album screen was built from.
        shadowOf(artists).receiveResult(albums.getIntent(), shadowOf(albums).getResultCode(), shadowOf(albums).getResultIntent());
    }

    /** The picker's answer to the launcher: a named shortcut that opens Now Playing and plays. */
    static Intent shortcut(Activity picker, String name) {
        ShadowActivity s = shadowOf(picker);
        // A picker answers the launcher by finishing with RESULT_OK and a shortcut name extra.
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, s.getResultCode());
        assertEquals(name, s.getResultIntent().getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // The launchable intent is nested in EXTRA_SHORTCUT_INTENT; it must name Now Playing and
        // carry autoplay, or launching it would not start playback.
        Intent shortcut = s.getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(NowPlayingActivity.class.getName(), shortcut.getComponent().getClassName());
        assertTrue(shortcut.getBooleanExtra("autoplay", false));
        return shortcut;
    }

    /** The launcher starts the shortcut; the source plays. */
    static ActivityController<NowPlayingActivity> plays(Intent shortcut, String source) {
        ActivityController<NowPlayingActivity> nowPlaying = Robolectric.buildActivity(NowPlayingActivity.class, shortcut).setup();
        RDIOPlayer player = RDIOPlayer.getPlayer();
        // Waits for state 1, which the waits in these tests label as playing, before the source
        // key is compared, e.g. "rr2" for the artist radio.
        AppHost.waitFor("playing", () -> player.getState() == 1);
        assertEquals(source, player.getCurrentSongSource().getKey());
        return nowPlaying;
    }

    @Test
    public void anArtistRadioShortcutPlaysTheArtistsRadio() {
        ArtistListActivity artists = picker(ArtistListActivity.class, ".ShortcutChooseArtistRadio");
        pick(artists, "Mira Okafor");
        Intent shortcut = shortcut(artists, "Mira Okafor");
        // An artist-radio shortcut carries type "r".
        assertEquals("r", shortcut.getStringExtra("type"));
        plays(shortcut, "rr2");
    }

    @Test
    public void anAlbumShortcutIsPickedThroughTheArtistAndPlaysTheAlbum() {
        ArtistListActivity artists = picker(ArtistListActivity.class, ".ShortcutChooseAlbum");
        AlbumListActivity albums = albumPicker(artists, "The Paper Lanterns");
        pick(albums, "Lights Over Water");
        Intent shortcut = shortcut(albums, "Lights Over Water");
        answer(artists, albums);
        // Intent has no value equality, so the URI strings are compared; the artist picker must
        // pass on the album picker's shortcut unchanged.
        assertEquals(shortcut.toUri(0), shortcut(artists, "Lights Over Water").toUri(0));
        // The expected source key is read from the shortcut itself, so playback only has to match
        // what was picked.
        plays(shortcut, shortcut.getStringExtra("key"));
    }

    @Test
    public void backingOutOfTheAlbumPickerCancelsTheAlbumShortcut() {
        ArtistListActivity artists = picker(ArtistListActivity.class, ".ShortcutChooseAlbum");
        AlbumListActivity albums = albumPicker(artists, "The Paper Lanterns");
        // Backing out finishes the album picker with the default RESULT_CANCELED, and the artist
        // picker must then finish cancelled too.
        albums.onBackPressed();
        answer(artists, albums);
        assertTrue(artists.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(artists).getResultCode());
    }

    @Test
    public void aShortcutTappedBeforeSignInSignsInWithTheStoredAccountAndPlays() {
        // Only stored credentials are set here, with no sign-in, so Now Playing has to sign in
        // with them before it can play.
        SettingsStore.setUserName(EMAIL);
        SettingsStore.setPassword("listen-up");
        // Built by hand in the shape the pickers return: autoplay, plus key "a101", id 101 and
        // type "a" for an album.
        Intent shortcut = new Intent(Intent.ACTION_MAIN).setClassName(RuntimeEnvironment.getApplication(), NowPlayingActivity.class.getName())
                .putExtra("autoplay", true).putExtra("key", "a101").putExtra("id", 101L).putExtra("type", "a");
        ActivityController<NowPlayingActivity> nowPlaying = plays(shortcut, "a101");

        // Coming back to Now Playing does not start the shortcut's album over.
        RDIOPlayer player = RDIOPlayer.getPlayer();
        player.nextSong();
        AppHost.waitFor("the second song", () -> player.getState() == 1 && player.getCurrentSong().getID() == 1002);
        // Pausing and resuming re-enters onResume with the same intent, which still carries
        // autoplay; the song must stay 1002 and not restart the album at 1001.
        nowPlaying.pause().resume();
        AppHost.settle("the resume's work to be done");
        assertEquals(1002, player.getCurrentSong().getID());
    }

    @Test
    public void aPlaylistShortcutPlaysThePlaylist() {
        PlaylistsActivity playlists = picker(PlaylistsActivity.class, ".PlaylistsActivity");
        pick(playlists, "Evening Mix");
        Intent shortcut = shortcut(playlists, "Evening Mix");
        plays(shortcut, shortcut.getStringExtra("key"));
    }
}
