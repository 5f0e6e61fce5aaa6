/*
 * Checks the playlist screens against the host's server. Covered are the playlist list and a
 * playlist's songs, and creating, adding to, removing from and deleting a playlist through the
 * song context menu. Adding a song to the collection and removing it again is covered too, as is a
 * cached copy read late, which must not replace lists already loaded. Server state is read through
 * tracks, and each change is awaited with AppHost.waitFor until the server and, where checked, the
 * screen both show it. playlists, open and addDialog wrap the screens a user passes through.
 */
package com.cyvonix.android.ui;

import static com.cyvonix.android.ui.CollectionScreensTest.EMAIL;
import static com.cyvonix.android.ui.CollectionScreensTest.album;
import static com.cyvonix.android.ui.CollectionScreensTest.menu;
import static com.cyvonix.android.ui.CollectionScreensTest.next;
import static com.cyvonix.android.ui.CollectionScreensTest.pick;
import static com.cyvonix.android.ui.CollectionScreensTest.rows;
import static com.cyvonix.android.ui.CollectionScreensTest.signIn;
import static com.cyvonix.android.ui.CollectionScreensTest.tap;
import static com.cyvonix.android.ui.CollectionScreensTest.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.cyvonix.common.data.AlbumTest;
import com.cyvonix.common.data.LibraryCollection;
import com.cyvonix.common.data.ListModel;
import com.cyvonix.common.data.Playlist;
import com.cyvonix.common.net.Session;
import com.cyvonix.host.AppHost;
import com.cyvonix.host.HostTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import rdio.org.json.me.JSONArray;
import rdio.org.json.me.JSONObject;

import standin.Account;

/** The user's playlists, a playlist's songs, and the context menu's collection and playlist items. */
@RunWith(HostTestRunner.class)
public class PlaylistsScreensTest {

    private static List<Long> tracks(String name) {
        // The first playlist with a matching name wins, and its track ids are returned as a copy
        // so that later server changes cannot alter a list under assertion. null means that no
        // playlist of that name exists, which is what the delete step waits for.
        for (Account.Playlist p : AppHost.server().playlists()) if (p.name.equals(name)) return List.copyOf(p.tracks);
        return null;
    }

    private static PlaylistsActivity playlists() {
        PlaylistsActivity playlists = Robolectric.buildActivity(PlaylistsActivity.class).setup().get();
        // Waits for more than one row; the expected lists in these tests begin with a Yours row
        // followed by the playlists.
        AppHost.waitFor("playlists", () -> playlists.adapter.getCount() > 1);
        return playlists;
    }

    private static SongListActivity open(PlaylistsActivity playlists, String name) {
        tap(playlists.getListView(), name);
        SongListActivity songs = next(playlists);
        // Returns as soon as any song rows have arrived; callers still wait on the exact rows they
        // expect.
        AppHost.waitFor(name + " songs", () -> songs.adapter.getCount() > 0);
        return songs;
    }

    /** The add-to-playlist dialog, once the user's playlists have loaded: picks the playlist by name. */
    private static Dialog addDialog(String playlist) {
        AppHost.waitFor("the add-to-playlist dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.playlistAdd) != null);
        Dialog add = ShadowDialog.getLatestDialog();
        // The playlist button opens an alert list of playlists, and pick chooses the named entry
        // from it. The add dialog itself is returned so that callers can then press its add
        // button.
        add.findViewById(R.id.playlistButton).performClick();
        pick(ShadowAlertDialog.getLatestAlertDialog(), playlist);
        return add;
    }

    @Test
    public void playlistsLeadToAPlaylistsSongs() {
        signIn();
        PlaylistsActivity playlists = playlists();
        assertEquals(List.of("Yours", "Evening Mix | Lee Listener"), rows(playlists.getListView()));
        SongListActivity songs = open(playlists, "Evening Mix");
        waitForRows(songs, "Kettle Song | Mira Okafor", "Paper Boats | The Paper Lanterns", "Tidewater | Cold Harbour");
    }

    @Test
    public void createAddToRemoveFromAndDeleteAPlaylistReachTheServer() {
        signIn();
        SongListActivity album = album("The Paper Lanterns", "Lights Over Water");
        menu(album.getListView(), "Harbour Lights", "Add to playlist");
        // Choosing the create entry opens a second dialog for the new playlist's name, and that
        // dialog is now the latest one.
        addDialog("[Create new playlist]");
        Dialog create = ShadowDialog.getLatestDialog();
        ((TextView) create.findViewById(R.id.name)).setText("Road Trip");
        create.findViewById(R.id.playlistCreate).performClick();
        // The new playlist is created holding the song the menu was opened on, so its server track
        // list is exactly that one id.
        AppHost.waitFor("Road Trip created", () -> List.of(1001L).equals(tracks("Road Trip")));

        // The app refreshes the user's library every 30 seconds while it is in the foreground.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // A fresh PlaylistsActivity, built after the refresh interval has passed, must list the
        // new playlist.
        PlaylistsActivity playlists = playlists();
        AppHost.waitFor("Road Trip listed", () -> rows(playlists.getListView()).contains("Road Trip | Lee Listener"));

        menu(album.getListView(), "The Long Crossing", "Add to playlist");
        // Picking an existing playlist leaves the add dialog open, and its add button sends the
        // song.
        addDialog("Road Trip").findViewById(R.id.playlistAdd).performClick();
        // The second id must follow the first, so the order of the list on the server is checked
        // as well as its contents.
        AppHost.waitFor("The Long Crossing added", () -> List.of(1001L, 1003L).equals(tracks("Road Trip")));

        SongListActivity trip = open(playlists, "Road Trip");
        // Removal goes through the open playlist's own menu. Both the server list and the screen
        // rows must then drop the song.
        menu(trip.getListView(), "Harbour Lights", "Remove from playlist");
        AppHost.waitFor("Harbour Lights removed", () -> List.of(1003L).equals(tracks("Road Trip")));
        waitForRows(trip, "The Long Crossing | The Paper Lanterns");

        // Delete is offered on the playlists screen's menu. The test waits first for the playlist
        // to vanish from the server and then for the screen to return to its starting rows.
        menu(playlists.getListView(), "Road Trip", "Delete playlist");
        AppHost.waitFor("Road Trip deleted", () -> tracks("Road Trip") == null);
        AppHost.waitFor("Road Trip gone", () -> rows(playlists.getListView()).equals(List.of("Yours", "Evening Mix | Lee Listener")));
    }

    @Test
    public void aCachedCopyReadAfterTheServersAnswerLeavesTheListAlone() throws Exception {
        signIn();
        LibraryCollection collection = Session.getInstance().getCurrentUser().getCollection();
        ListModel playlists = collection.getPlaylists(), artists = collection.getArtists();
        AlbumTest.waitLoaded(playlists);
        AlbumTest.waitLoaded(artists);
        ((Playlist.PlaylistList) playlists).loadedFromFileStore(new JSONObject("{\"owned\":[],\"collaborations\":[],\"subscribed\":[]}"));
        artists.loadedFromFileStore(new JSONArray());
        assertEquals(1, playlists.list.size());
        assertEquals(3, artists.list.size());
    }

    @Test
    public void addToAndRemoveFromCollectionReachTheServer() {
        signIn();
        Account account = AppHost.server().account(EMAIL);
        LibraryCollection collection = Session.getInstance().getCurrentUser().getCollection();
        // A copy-on-write list, because the listener may be called on another thread while the
        // test's waits and the final assert read the list.
        List<String> changes = new CopyOnWriteArrayList<>();
        LibraryCollection.Listener listener = new LibraryCollection.Listener() {
            public void onLibraryCollectionReady() {
            }

            public void onSourcesChanged(String type, long[] ids) {
            }

            public void onLibraryCollectionChanged(boolean added, String type, long[] ids) {
                // Each id is recorded as a sign, the type and the id; for example, an added song
                // of type t with id 1005 becomes +t1005.
                for (long id : ids) changes.add((added ? "+" : "-") + type + id);
            }
        };
        collection.addListener(listener);
        try {
            SongListActivity evening = open(playlists(), "Evening Mix");
            menu(evening.getListView(), "Kettle Song", "Add to collection");
            // Both the server account and the local collection must show the song before this step
            // passes.
            AppHost.waitFor("Kettle Song in the collection", () -> account.songs.contains(1005L) && collection.contains("t", 1005));
            menu(evening.getListView(), "Kettle Song", "Remove from collection");
            AppHost.waitFor("Kettle Song out of the collection", () -> !account.songs.contains(1005L) && !collection.contains("t", 1005));
        } finally {
            // The listener is removed and the song is dropped from the account in finally, so a
            // failure leaves the shared collection and server as they were found.
            collection.removeListener(listener);
            account.songs.remove(1005L);
        }
        // Exactly two events are expected, the add and then the removal; a missing, repeated or
        // reordered event fails the equality.
        assertEquals("the collection's listeners hear each change", List.of("+t1005", "-t1005"), changes);
    }
}
