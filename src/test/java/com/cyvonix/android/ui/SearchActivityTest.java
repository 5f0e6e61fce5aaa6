/*
 * Checks search reached from a song list's menu. A query with no results shows the no-results
 * alert, while a matching query shows artist, album and song rows. Each filter in the popup
 * narrows those rows, and tapping an album result opens its songs. A second test starts search
 * with a play-from-search intent: it checks that the first result starts playing, and that a
 * search typed afterwards only lists rows and leaves the playing song unchanged. Each expected row
 * string joins a row's fields with a bar.
 */
package com.cyvonix.android.ui;

import static com.cyvonix.android.ui.CollectionScreensTest.album;
import static com.cyvonix.android.ui.CollectionScreensTest.next;
import static com.cyvonix.android.ui.CollectionScreensTest.signIn;
import static com.cyvonix.android.ui.CollectionScreensTest.tap;
import static com.cyvonix.android.ui.CollectionScreensTest.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.widget.EditText;

import com.cyvonix.common.player.RDIOPlayer;
import com.cyvonix.host.AppHost;
import com.cyvonix.host.HostTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Search from the menu: no results, then each filter the filter popup offers, and a result opened. */
@RunWith(HostTestRunner.class)
public class SearchActivityTest {
    /**
     * Each of these rows contains our inside a word, as in Harbour and Hours, so the search must
     * match within words as well as whole words.
     */
    private static final String ARTIST = "Cold Harbour | 1 album", ALBUM = "Small Hours | Album by Mira Okafor - 2010",
            SONG1 = "Harbour Lights | Song by The Paper Lanterns - Lights Over Water",
            SONG2 = "Four in the Morning | Song by Mira Okafor - Small Hours", SONG3 = "Small Hours | Song by Mira Okafor - Small Hours";

    private static void filter(SearchActivity search, int mode) {
        search.findViewById(R.id.search_filter_selector).performClick();
        // The filter button opens a popup window; the mode's view is found in the latest popup's
        // content and clicked.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(mode).performClick();
    }

    @Test
    public void searchShowsTheServersResultsForEachFilterOrSaysThereAreNone() {
        signIn();
        SongListActivity songs = album("Mira Okafor", "Small Hours");
        // Search is reached through the activity's options menu item, as a user would open it from
        // a song list.
        shadowOf(songs).clickMenuItem(RDIOActivity.MENU_SEARCH);
        SearchActivity search = next(songs);
        ((EditText) search.findViewById(R.id.search_header_text)).setText("xylophone");
        search.findViewById(R.id.search_header_btn).performClick();
        // Waits for a showing alert, because the answer comes back from the server asynchronously.
        AppHost.waitFor("no results", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(search.getString(R.string.search_no_results), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        ((EditText) search.findViewById(R.id.search_header_text)).setText("our");
        search.findViewById(R.id.search_header_btn).performClick();
        waitForRows(search, ARTIST, ALBUM, SONG1, SONG2, SONG3);
        // The filters are checked in turn, from artists to songs to all and then albums, so
        // switching back to all must bring back every row.
        filter(search, R.id.search_mode_artists);
        waitForRows(search, ARTIST);
        filter(search, R.id.search_mode_songs);
        waitForRows(search, SONG1, SONG2, SONG3);
        filter(search, R.id.search_mode_all);
        waitForRows(search, ARTIST, ALBUM, SONG1, SONG2, SONG3);
        filter(search, R.id.search_mode_albums);
        waitForRows(search, ALBUM);

        // Under the albums filter the only row left is the album, so tapping the label Small Hours
        // opens that album.
        tap(search.getListView(), "Small Hours");
        SongListActivity album = next(search);
        waitForRows(album, "Four in the Morning | Mira Okafor", "Kettle Song | Mira Okafor", "Small Hours | Mira Okafor");
    }

    @Test
    public void aVoiceSearchPlaysItsFirstResultAndASearchTypedAfterItOnlyLists() {
        signIn();
        Intent voice = new Intent("android.media.action.MEDIA_PLAY_FROM_SEARCH").putExtra(SearchManager.QUERY, "Small Hours");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, voice).setup().get();
        RDIOPlayer player = RDIOPlayer.getPlayer();
        AppHost.waitFor("the first result playing", () -> player.getCurrentSongSource() != null);
        // The key of the song the play-from-search started is kept, so it can be compared after
        // the typed search.
        String played = player.getCurrentSongSource().getKey();

        ((EditText) search.findViewById(R.id.search_header_text)).setText("our");
        search.findViewById(R.id.search_header_btn).performClick();
        waitForRows(search, ARTIST, ALBUM, SONG1, SONG2, SONG3);
        // Settling first lets any work the results start finish, so an unwanted play would be seen
        // by the assert that follows.
        AppHost.settle("the results' work to be done");
        assertEquals(played, player.getCurrentSongSource().getKey());
        // Stops the shared player so the next test does not start with a song playing.
        player.stop();
    }
}
