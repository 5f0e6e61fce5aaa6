package com.cyvonix.android.player;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's media player for tests: each URL the app hands Robolectric's MediaPlayer is fetched as a
 * device's player would. Audio prepares and plays for the given length; an empty stream fails while
 * preparing, as it would on a device.
 */
public final class MediaHost {
    /** The URLs the app handed its players and the bytes each one served, in order. */
    public static final List<String> urls = new CopyOnWriteArrayList<>();
    public static final List<byte[]> bodies = new CopyOnWriteArrayList<>();
    private static ShadowMediaPlayer created;

    private MediaHost() {
    }

    /** Installs the host's player; Robolectric resets it after each test. */
    public static void install(int durationMs) {
        urls.clear();
        bodies.clear();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created = shadow);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String url = ReflectionHelpers.getField(source, "dataSource");
            byte[] body = fetch(url);
            urls.add(url);
            bodies.add(body);
            if (body.length > 0) return new MediaInfo(durationMs, 0);
            failWhenPreparing(created);
            return new MediaInfo(durationMs, -1);
        });
    }

    private static void failWhenPreparing(ShadowMediaPlayer shadow) {
        Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            public void run() {
                if (shadow.getState() == State.PREPARING) shadow.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
                else main.postDelayed(this, 10);
            }
        });
    }

    private static byte[] fetch(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                in.transferTo(out);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return new byte[0];
        }
    }
}
