/*
 * Plays album 101 from Now Playing with a paid, signed-in account, then waits until the server has
 * received a play event for that user. It then checks the event's song id, its source type and id,
 * and the length of its tid. Events are counted from before the play, because the server's
 * uploaded list also holds events from earlier tests.
 */
package com.cyvonix.common.local;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.cyvonix.android.player.MediaHost;
import com.cyvonix.android.ui.NowPlayingActivity;
import com.cyvonix.common.player.RDIOPlayer;
import com.cyvonix.host.AppHost;
import com.cyvonix.host.HostTestRunner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostTestRunner.class)
public class UserEventLogTest {
    static final String EMAIL = "listener@example.com";

    @After
    public void tearDown() {
        // The player and the paid flag are shared by every test in the run, so both are reset.
        RDIOPlayer.getPlayer().stop();
        AppHost.server().account(EMAIL).paid = false;
    }

    @Test
    public void aPlayIsUploadedAndTheServerDecryptsAndKeepsIt() throws Exception {
        MediaHost.install(300_000);
        AppHost.server().account(EMAIL).paid = true;
        AppHost.signIn(EMAIL, "listen-up");
        long user = AppHost.server().account(EMAIL).id;
        int before = AppHost.server().uploadedEvents().size();

        Intent play = new Intent(RuntimeEnvironment.getApplication(), NowPlayingActivity.class)
                .putExtra("autoplay", true).putExtra("id", 101L).putExtra("type", "a");
        Robolectric.buildActivity(NowPlayingActivity.class, play).setup();
        // Only events after the first before entries count, and the user id must match, so an
        // earlier play cannot end the wait.
        AppHost.waitFor("a play event at the server", () -> AppHost.server().uploadedEvents().stream().skip(before)
                .anyMatch(e -> "play".equals(e.optString("type")) && e.optLong("userID") == user));

        JSONObject e = AppHost.server().uploadedEvents().stream().skip(before).filter(x -> "play".equals(x.optString("type"))).findFirst().get();
        assertEquals(1001, e.getLong("id"));
        assertEquals("a", e.getString("sourceType"));
        assertEquals(101, e.getLong("sourceID"));
        // Only the tid's length, 32 characters, is checked, not its value.
        assertEquals(32, e.getString("tid").length());
    }
}
