/*
 * Exercises Session and Server against the test server. It covers sign-in with a fresh device key,
 * search, album load, streaming for a paid account, and registering again after the server drops
 * the device key. Streaming and music_url calls run through AppHost.offMainThread, because they
 * wait on the main looper, which the test thread drives. The paid flag is set and cleared in
 * try/finally, since the account outlives the test.
 */
package com.cyvonix.common.net;

import static com.cyvonix.common.data.AlbumTest.waitLoaded;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyvonix.common.data.Album;
import com.cyvonix.common.data.SearchResults;
import com.cyvonix.common.data.Song;
import com.cyvonix.host.AppHost;
import com.cyvonix.host.HostTestRunner;

import java.io.InputStream;
import java.util.concurrent.ExecutionException;

import org.junit.Test;
import org.junit.runner.RunWith;

import standin.Account;

/** The app's Session and Server against the stand-in: sign-in, register, search, album, music_url, song file. */
@RunWith(HostTestRunner.class)
public class ServerTest {
    private static final String EMAIL = "listener@example.com";

    /** The song bytes the app buffers, read on other threads as the player does (music_url waits for the main looper). */
    private static byte[] stream(HttpSongConnection connection) throws Exception {
        return AppHost.offMainThread("song stream", () -> {
            try (InputStream in = connection.getInputStream()) {
                return in.readAllBytes();
            }
        });
    }

    @Test
    public void signInRegisterSearchAlbumAndStream() throws Exception {
        // Reset so that sign-in must register a new key, which the next assertion compares with
        // the one the server stored for this device.
        Session.getInstance().resetUserKey();
        AppHost.signIn(EMAIL, "listen-up");
        Account account = AppHost.server().account(EMAIL);
        assertArrayEquals(account.deviceKeys.get(Session.deviceID), Session.getInstance().getUserKey().getBytes());
        assertEquals("Lee", Session.getInstance().getCurrentUser().getFirstName());

        SearchResults search = SearchResults.getSearchResults("lights over", SearchResults.ITEM_TYPE_ALBUMS);
        waitLoaded(search);
        // The album is loaded again by the id of the first search result, and its songs come from
        // that load.
        Album album = Album.albumWithID(((Album) search.list.elementAt(0)).getID());
        waitLoaded(album);
        Song song = (Song) album.getSongs().list.elementAt(0);
        assertEquals("Harbour Lights", song.getName());

        account.paid = true;
        try {
            byte[] audio = AppHost.server().audio(song.getID(), Server.SONGURL_HIGHQUALITY);
            HttpSongConnection paid = new HttpSongConnection(song, Server.SONGURL_HIGHQUALITY, true);
            assertTrue(audio.length > 0);
            // The streamed bytes must equal the server's high-quality file byte for byte; a paid
            // account gets the whole song, not a clip.
            assertArrayEquals(audio, stream(paid));
            assertTrue(paid.isStreamAllowed());
        } finally {
            account.paid = false;
        }
    }

    @Test
    public void aKeyTheServerRefusesIsRegisteredAgain() throws Exception {
        AppHost.signIn(EMAIL, "listen-up");
        Account account = AppHost.server().account(EMAIL);
        // With the device keys cleared, the server refuses the key the app already holds.
        account.deviceKeys.clear();
        try {
            // The refusal surfaces as an ExecutionException from offMainThread; registering again
            // happens afterwards and asynchronously.
            AppHost.offMainThread("music_url", () -> Server.getInstance().getSongURLData(1001, Server.SONGURL_HIGHQUALITY, true));
            fail("a stream URL without a registered key");
        } catch (ExecutionException expected) {
        }
        // Waits for both the new key and a logged-in session, so the key compared below is the
        // newly registered one.
        AppHost.waitFor("a new key", () -> account.deviceKeys.containsKey(Session.deviceID) && Session.getInstance().isLoggedIn());
        assertArrayEquals(account.deviceKeys.get(Session.deviceID), Session.getInstance().getUserKey().getBytes());
    }
}
