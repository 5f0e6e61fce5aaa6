/*
 * Plays an album track from the collection screens and exercises the now-playing controls and the
 * detail list, using helpers shared from CollectionScreensTest. Before each test a media host is
 * installed, the user is signed in and the account is marked paid. After each test the shared
 * player is stopped, shuffle and repeat are reset and paid is cleared, because the player is a
 * singleton that outlives the test. waitForSong combines three conditions, so a step only passes
 * once the player, the track label and the pause button agree.
 */
package com.cyvonix.android.ui;

import static com.cyvonix.android.ui.CollectionScreensTest.EMAIL;
import static com.cyvonix.android.ui.CollectionScreensTest.album;
import static com.cyvonix.android.ui.CollectionScreensTest.next;
import static com.cyvonix.android.ui.CollectionScreensTest.signIn;
import static com.cyvonix.android.ui.CollectionScreensTest.tap;
import static com.cyvonix.android.ui.CollectionScreensTest.text;
import static com.cyvonix.android.ui.CollectionScreensTest.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageButton;

import com.cyvonix.android.player.MediaHost;
import com.cyvonix.common.player.RDIOPlayer;
import com.cyvonix.host.AppHost;
import com.cyvonix.host.HostTestRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Now playing, opened by picking a song, with its controls; its detail list. Plays audio: run under flock /tmp/ports.lock. */
@RunWith(HostTestRunner.class)
public class NowPlayingActivityTest {

    @Before
    public void paid() {
        MediaHost.install(300_000);
        signIn();
        AppHost.server().account(EMAIL).paid = true;
    }

    @After
    public void stop() {
        RDIOPlayer player = RDIOPlayer.getPlayer();
        player.stop();
        // Both shuffle and repeat are reset because the test turns them on in the shared player,
        // which later tests reuse.
        player.setShuffle(false);
        player.setRepeatMode(0);
        AppHost.server().account(EMAIL).paid = false;
    }

    private static int image(NowPlayingActivity np, int button) {
        // Reads the resource id that the button's current drawable was created from, so the icon
        // state is compared by resource and not by pixels.
        return shadowOf(((ImageButton) np.findViewById(button)).getDrawable()).getCreatedFromResId();
    }

    private static void waitForSong(NowPlayingActivity np, String song) {
        // State 1 alone is not enough here: the track name and the pause icon must also match, so
        // the wait only ends once the screen has caught up with the player.
        AppHost.waitFor("playing " + song, () -> RDIOPlayer.getPlayer().getState() == 1
                && text(np.findViewById(R.id.trackname)).equals(song) && image(np, R.id.pause) == R.drawable.player_pause);
    }

    @Test
    public void aPickedSongPlaysInNowPlayingWithWorkingControlsAndNumberedDetail() {
        SongListActivity songs = album("The Paper Lanterns", "Lights Over Water");
        tap(songs.getListView(), "Harbour Lights");
        NowPlayingActivity np = next(songs);
        waitForSong(np, "Harbour Lights");
        assertEquals("The Paper Lanterns", text(np.findViewById(R.id.artistname)));
        assertEquals("Lights Over Water", text(np.findViewById(R.id.titlePrimaryText)));

        // Next and then previous must land back on the first song, so each button moves by one
        // track in the order the detail list numbers them.
        np.findViewById(R.id.next).performClick();
        waitForSong(np, "Paper Boats");
        np.findViewById(R.id.prev).performClick();
        waitForSong(np, "Harbour Lights");
        np.findViewById(R.id.pause).performClick();
        // Pause is a toggle. The first click must reach state 2 with the play icon showing, and
        // the second click returns to playing the same song.
        AppHost.waitFor("paused", () -> RDIOPlayer.getPlayer().getState() == 2 && image(np, R.id.pause) == R.drawable.player_play);
        np.findViewById(R.id.pause).performClick();
        waitForSong(np, "Harbour Lights");
        np.findViewById(R.id.shuffleButton).performClick();
        // The shuffle and repeat icons change as soon as they are clicked, so these checks are
        // plain asserts with no wait.
        assertEquals(R.drawable.player_toggle_shuffleon, image(np, R.id.shuffleButton));
        np.findViewById(R.id.repeatButton).performClick();
        assertEquals(R.drawable.player_toggle_repeatall, image(np, R.id.repeatButton));

        np.findViewById(R.id.detailButton).performClick();
        NowPlayingDetailActivity detail = next(np);
        // The detail rows are numbered from 1 in queue order, with the album's three songs in the
        // order next steps through them.
        waitForRows(detail, "1 | Harbour Lights | The Paper Lanterns", "2 | Paper Boats | The Paper Lanterns",
                "3 | The Long Crossing | The Paper Lanterns");
    }
}
