package com.cyvonix.common.data;

import static com.cyvonix.common.data.AlbumTest.waitLoaded;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.cyvonix.common.local.FileStoreFactory;
import com.cyvonix.common.net.Session;
import com.cyvonix.host.AppHost;
import com.cyvonix.host.HostTestRunner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import standin.Account;

/** The user's collection (artists, their albums, an album's songs) and its changes, through Server and getUserChanges. */
@RunWith(HostTestRunner.class)
public class LibraryCollectionTest {
    private static final String EMAIL = "listener@example.com";
    private LibraryCollection collection;

    /** The device's storage, mounted as the system reports it: the collection's cache lives there. */
    @Before
    public void signIn() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                    Uri.fromFile(Environment.getExternalStorageDirectory())));
            AppHost.waitFor("the collection store", () -> FileStoreFactory.get("collection").isReady());
        }
        AppHost.signIn(EMAIL, "listen-up");
        collection = Session.getInstance().getCurrentUser().getCollection();
    }

    @Test
    public void artistsLeadToAlbumsAndSongs() {
        AppHost.waitFor("collection ready", collection::isReady);
        ListModel artists = collection.getArtists();
        artists.load();
        waitLoaded(artists);
        Artist mira = null;
        for (Object o : artists.list) if ("Mira Okafor".equals(((Artist) o).getName())) mira = (Artist) o;
        assertNotNull(mira);

        ListModel albums = collection.getAlbums(mira.getID());
        albums.load();
        waitLoaded(albums);
        Album listed = (Album) albums.list.elementAt(0);
        assertEquals("Small Hours", listed.getName());

        Album album = collection.getAlbum(listed.getID());
        album.load();
        waitLoaded(album);
        assertEquals(Album.TYPE_ALBUM_IN_COLLECTION, album.getType());
        assertEquals(1, album.getSongs().list.size());
        assertArrayEquals(new long[] {1004}, collection.getSongIDsInLibraryForAlbum(album));
    }

    @Test
    public void addAndRemoveReachTheServerAndComeBackAsChanges() {
        AppHost.waitFor("collection ready", collection::isReady);
        Account account = AppHost.server().account(EMAIL);
        List<String> changes = new ArrayList<>();
        LibraryCollection.Listener listener = new LibraryCollection.Listener() {
            public void onLibraryCollectionReady() {
            }

            public void onSourcesChanged(String type, long[] ids) {
            }

            public void onLibraryCollectionChanged(boolean added, String type, long[] ids) {
                for (long id : ids) changes.add((added ? "+" : "-") + type + id);
            }
        };
        collection.addListener(listener);
        try {
            collection.add("t", new long[] {1006});
            AppHost.waitFor("song added", () -> collection.contains("t", 1006));
            assertTrue(account.songs.contains(1006L));
            collection.remove("t", new long[] {1006});
            AppHost.waitFor("song removed", () -> !collection.contains("t", 1006));
            assertFalse(account.songs.contains(1006L));
        } finally {
            collection.removeListener(listener);
            account.songs.remove(1006L);
        }
        assertEquals(List.of("+t1006", "-t1006"), changes);
    }
}
