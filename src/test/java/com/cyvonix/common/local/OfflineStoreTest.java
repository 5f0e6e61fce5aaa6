package com.cyvonix.common.local;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.os.BatteryManager;

import com.cyvonix.android.httpserver.ContentServer;
import com.cyvonix.android.ui.R;
import com.cyvonix.android.ui.SyncActivity;
import com.cyvonix.common.data.Album;
import com.cyvonix.common.data.Song;
import com.cyvonix.common.net.Session;
import com.cyvonix.common.ui.MenuCommand;
import com.cyvonix.host.AppHost;
import com.cyvonix.host.HostTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.Account;

/** Runs under flock /tmp/ports.lock: ContentServer's port 17541. */
@RunWith(HostTestRunner.class)
public class OfflineStoreTest {
    private static final String EMAIL = "listener@example.com";
    private ActivityController<SyncActivity> sync;
    private long[] marked = {};

    @Before
    public void signIn() {
        // A phone off its charger with a good battery: syncing waits for the user to ask for it.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        AppHost.signIn(EMAIL, "listen-up");
    }

    @After
    public void stopSyncing() {
        Account account = AppHost.server().account(EMAIL);
        account.paid = false;
        for (long id : marked) account.offlineSongs.remove(id);
        if (sync == null) return;
        if (OfflineStore.getInstance().isSyncing()) sync.get().findViewById(R.id.syncButton).performClick();
        sync.pause().stop().destroy();
    }

    /** Marks the album for offline as its menu does, then taps Sync on the sync screen. */
    private Album syncAlbum(long id) {
        Album album = Album.albumWithID(id);
        AppHost.waitFor("album " + id + " and the collection",
                () -> album.isLoaded() && Session.getInstance().getCurrentUser().getCollection().isReady());
        MenuCommand.getOfflineCollectionAddRemoveItem(album, album, null).run();
        marked = album.getSongIDs();
        AppHost.waitFor("album " + id + " pending", () -> MetadataStore.getInstance().has(album.getPlainKey())
                && OfflineStore.STATE_PAUSED.equals(OfflineStore.getInstance().getState()));
        sync = Robolectric.buildActivity(SyncActivity.class).setup();
        sync.get().findViewById(R.id.syncButton).performClick();
        return album;
    }

    /**
     * One flow, as the app's statics last for the test class: an unpaid account's download is
     * refused and it gets no keys; once paid, the waiting album downloads with its keys and
     * ContentServer serves it decrypted, until the key set is reset.
     */
    @Test
    public void anAlbumSyncsOnlyForAPaidAccountAndStreamsDecryptedUntilTheKeysAreReset() throws Exception {
        Vector<Song> refused = new Vector<>();
        AudioStore audio = AudioStore.getInstance();
        AudioStore.Listener listener = new AudioStore.Listener() {
            public void onAudioStoreInitialized() {}
            public void onAudioStoreProgress(Song song, int percentOfSong, int kbps) {}
            public void onAudioStoreInvalidKeySet() {}
            public void onAudioStoreDownloadNotAllowed(Song song) {
                refused.add(song);
            }
            public void onAudioStoreDownloadEnded(Song song, boolean success) {}
            public void onAudioStoreWrongSongVersions(Vector songIDs) {}
            public void onAudioStoreBeginMigration() {}
            public void onAudioStoreEndMigration() {}
        };
        audio.addListener(listener);
        long[] ids;
        try {
            ids = syncAlbum(101).getSongIDs();
            AppHost.waitFor("a refused download", () -> !refused.isEmpty());
        } finally {
            audio.removeListener(listener);
        }
        assertFalse(audio.getKeys().isValid());
        for (long id : ids) assertFalse(audio.isReadyToStream(id));

        AppHost.server().account(EMAIL).paid = true;
        AppHost.waitFor("album 101 offline", () -> {
            for (long id : ids) if (!audio.isReadyToStream(id)) return false;
            return true;
        });
        for (long id : ids) {
            String url = ContentServer.getSongURL(new Song(id), "mp3-high", true);
            try (InputStream in = new URL(url).openStream()) {
                assertArrayEquals(AppHost.server().audio(id, "mp3-enc"), in.readAllBytes());
            }
        }
        // A seek asks for the rest of the song from an offset inside an encrypted chunk.
        byte[] plain = AppHost.server().audio(ids[0], "mp3-enc");
        assertArrayEquals(Arrays.copyOfRange(plain, 1000, plain.length), seek(ids[0]));
        audio.getKeys().reset();
        for (long id : ids) assertFalse(audio.isReadyToStream(id));
        byte[] streamed = AppHost.server().audio(ids[0], "mp3-high");
        assertArrayEquals("a seek streamed online", Arrays.copyOfRange(streamed, 1000, streamed.length), seek(ids[0]));
    }

    /**
     * Asks ContentServer for the song from byte 1000, as a player's seek does, off the main thread (a song streamed
     * online needs the main looper): a ranged reply whose length is its body's.
     */
    private static byte[] seek(long id) throws Exception {
        String url = ContentServer.getSongURL(new Song(id), "mp3-high", false);
        return AppHost.offMainThread("the reply to a seek", () -> {
            HttpURLConnection seek = (HttpURLConnection) new URL(url).openConnection();
            seek.setRequestProperty("Range", "bytes=1000-");
            seek.setReadTimeout(5000);
            try (InputStream in = seek.getInputStream()) {
                byte[] body = in.readAllBytes();
                assertEquals(206, seek.getResponseCode());
                assertEquals(body.length, seek.getContentLengthLong());
                return body;
            }
        });
    }
}
