package com.cyvonix.common.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.cyvonix.host.AppHost;
import com.cyvonix.host.HostTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Albums load through Server from the stand-in's catalogue. */
@RunWith(HostTestRunner.class)
public class AlbumTest {

    /** Runs the main looper until the model has loaded, and checks it holds no error. */
    public static void waitLoaded(Model model) {
        AppHost.waitFor("model load", () -> model.hasErrors() || (model.isLoaded() && !model.isLoading()));
        assertFalse(model.hasErrors());
    }

    @Before
    public void signIn() {
        AppHost.signIn("listener@example.com", "listen-up");
    }

    @Test
    public void anAlbumLoadsWithItsSongs() {
        Album album = Album.albumWithID(101);
        waitLoaded(album);
        assertEquals("Lights Over Water", album.getName());
        assertEquals("The Paper Lanterns", album.getArtist());
        assertEquals(1, album.getArtistID());
        assertEquals(2009, album.getReleaseYear());
        assertArrayEquals(new long[] {1001, 1002, 1003}, album.getSongIDs());
        assertEquals(3, album.getSongs().list.size());
        assertEquals("Paper Boats", ((Song) album.getSongs().list.elementAt(1)).getName());
    }

    @Test
    public void anArtistsAlbumsAreTheOnesByThatArtist() {
        ListModel albums = Album.albumsForArtist(1);
        waitLoaded(albums);
        assertEquals(1, albums.list.size());
        assertEquals(101, ((Album) albums.list.elementAt(0)).getID());

        // After a load that got no reply, loading again gives the albums and no error.
        albums.serverResponse(null);
        albums.load();
        waitLoaded(albums);
        assertEquals(1, albums.list.size());
    }
}
