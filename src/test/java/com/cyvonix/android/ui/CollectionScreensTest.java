/*
 * Tests the collection's list screens through helpers that read rows as their visible text, tap
 * rows, pick from context menus and build each started activity. A row's text joins the texts of
 * its visible views with " | ", so assertions name what a user would see. next() turns the last
 * started intent into an activity set up as the system would, which is how the tests walk from
 * artists to albums to songs. Waits poll the server-backed lists until they hold the expected rows
 * or an empty message.
 */
package com.cyvonix.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvonix.common.data.Radio;
import com.cyvonix.common.player.RDIOPlayer;
import com.cyvonix.host.AppHost;
import com.cyvonix.host.HostTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The collection's screens: artists, an artist's albums, an album's songs, artist detail; empty lists. */
@RunWith(HostTestRunner.class)
public class CollectionScreensTest {
    static final String EMAIL = "listener@example.com";

    static void signIn() {
        AppHost.signIn(EMAIL, "listen-up");
    }

    /** What the list's rows show (visible texts, " | " between them), header rows left out. */
    static List<String> rows(ListView list) {
        ListAdapter a = list.getAdapter();
        List<String> out = new ArrayList<>();
        // Header and footer positions are skipped: with one header, five items and one footer the
        // count is 7, and the loop reads positions 1 to 5. Each row is built fresh with a null
        // convertView.
        for (int i = list.getHeaderViewsCount(); i < a.getCount() - list.getFooterViewsCount(); i++) out.add(text(a.getView(i, null, list)));
        return out;
    }

    static String text(View v) {
        // A view that is gone or invisible counts as empty, and its children are not read.
        if (v.getVisibility() != View.VISIBLE) return "";
        // Buttons and other TextView subclasses end here with their own text.
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = text(((ViewGroup) v).getChildAt(i));
                // Empty texts are skipped and the separator goes only between texts: a title "A",
                // a hidden subtitle and "3 songs" read "A | 3 songs".
                if (!t.isEmpty()) b.append(b.length() > 0 ? " | " : "").append(t);
            }
        }
        return b.toString();
    }

    /** Taps the first row that shows the text. */
    static void tap(ListView list, String row) {
        ListAdapter a = list.getAdapter();
        // Unlike rows(), every adapter position is searched, headers included, and a substring of
        // the row's text is enough.
        for (int i = 0; i < a.getCount(); i++) {
            View v = a.getView(i, null, list);
            if (text(v).contains(row)) {
                // performItemClick hands the listener the row's position and adapter id, as a real
                // tap would.
                list.performItemClick(v, i, a.getItemId(i));
                return;
            }
        }
        fail("no row " + row + " in " + rows(list));
    }

    /** Long-presses the first row on screen that shows the text and picks the item from its context menu. */
    static void menu(ListView list, String row, String item) {
        // Idling first lets the list lay out its children; only rows on screen can be
        // long-pressed, so a row off screen fails here.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i)).contains(row)) {
                // The long press must be handled, and the context menu it opens is read as the
                // latest AlertDialog.
                assertTrue(list.getChildAt(i).performLongClick());
                pick(ShadowAlertDialog.getLatestAlertDialog(), item);
                return;
            }
        }
        fail("no row " + row + " on screen");
    }

    /** Picks the item from a dialog's list. */
    static void pick(AlertDialog dialog, String item) {
        List<String> items = new ArrayList<>();
        // Items are compared by their string values, and the assertion message lists them all.
        for (int i = 0; i < shadowOf(dialog).getAdapter().getCount(); i++) items.add(String.valueOf(shadowOf(dialog).getAdapter().getItem(i)));
        assertTrue(item + " in " + items, items.contains(item));
        shadowOf(dialog).clickOnItem(items.indexOf(item));
        // Idling runs the item's action before the caller checks its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds and shows the activity the last one started, as the system would. */
    @SuppressWarnings("unchecked")
    static <A extends Activity> A next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            // The class comes from the intent's component and the intent itself is passed, so the
            // new activity sees its extras; because the cast is unchecked, a wrong expected type
            // fails only where the result is used.
            return Robolectric.buildActivity((Class<A>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static void waitForRows(BaseListActivity<?> a, String... expected) {
        try {
            // The list must be visible and non-empty, and its rows must equal the expected ones in
            // order.
            AppHost.waitFor(a.getLocalClassName() + " rows " + Arrays.toString(expected), () -> a.getListView().getVisibility() == View.VISIBLE
                    && a.adapter.getCount() > 0 && rows(a.getListView()).equals(Arrays.asList(expected)));
        } catch (AssertionError e) {
            // On timeout the failure is thrown again with the rows actually shown appended.
            throw new AssertionError(e.getMessage() + ", not " + rows(a.getListView()));
        }
    }

    /** Waits until the list's empty view shows the message. */
    static void waitForEmpty(Activity a, int message) {
        // Reads the empty view's visible text, so an empty view that is still hidden reads as ""
        // and doesn't match.
        AppHost.waitFor(a.getString(message), () -> text(a.findViewById(android.R.id.empty)).equals(a.getString(message)));
    }

    /** The collection's artists, as the collection tab shows them. */
    static ArtistListActivity artists() {
        ArtistListActivity artists = Robolectric.buildActivity(ArtistListActivity.class).setup().get();
        // The signed-in user's three collection artists, in order.
        waitForRows(artists, "Mira Okafor", "The Paper Lanterns", "Various Artists");
        return artists;
    }

    /** Opens an album of the collection from its artists' screen. */
    static SongListActivity album(String artist, String album) {
        ArtistListActivity artists = artists();
        tap(artists.getListView(), artist);
        AlbumListActivity albums = next(artists);
        // Only a non-empty adapter is awaited here, not particular rows.
        AppHost.waitFor(artist + " albums", () -> albums.adapter.getCount() > 0);
        tap(albums.getListView(), album);
        SongListActivity songs = next(albums);
        AppHost.waitFor(album + " songs", () -> songs.adapter.getCount() > 0);
        return songs;
    }

    @Test
    public void collectionArtistsLeadToAnArtistsAlbumsAndAnAlbumsSongs() {
        signIn();
        ArtistListActivity artists = artists();
        tap(artists.getListView(), "Mira Okafor");
        AlbumListActivity albums = next(artists);
        waitForRows(albums, "Small Hours | 1 song");
        tap(albums.getListView(), "Small Hours");
        SongListActivity songs = next(albums);
        waitForRows(songs, "Four in the Morning | Mira Okafor");

        // Leaving the artists' screen stops its media mount and eject receiver.
        BroadcastReceiver media = ReflectionHelpers.getField(artists, "mediaMountReceiver");
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(artists);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream().noneMatch(r -> r.broadcastReceiver == media));
    }

    @Test
    public void artistInfoShowsTheArtistsTopSongsAndAlbums() {
        signIn();
        ArtistListActivity artists = artists();
        menu(artists.getListView(), "The Paper Lanterns", "Artist info");
        ArtistDetailView detail = next(artists);
        AppHost.waitFor("artist detail", () -> detail.findViewById(R.id.loading).getVisibility() == View.GONE);
        assertEquals("Artist - The Paper Lanterns", text(detail.findViewById(R.id.detailTitle)));
        // The first page shows three of the artist's four songs, the most played first.
        String songs = text(detail.findViewById(R.id.popularSongsTable));
        // Three rows, each holding a song title, the artist and a separator, then the More Songs
        // row; titles are matched only as words and spaces because their order follows plays.
        assertTrue(songs, songs.matches("([\\w ]+ \\| The Paper Lanterns \\| ){3}More Songs"));
        // The album row shows its song count before the More Albums row.
        assertEquals("Lights Over Water | 3 songs | More Albums", text(detail.findViewById(R.id.popularAlbumsTable)));
    }

    @Test
    public void playingAnArtistsRadioFromTheMenuNamesTheArtist() {
        signIn();
        menu(artists().getListView(), "The Paper Lanterns", "Play artist radio");
        assertEquals("Requesting artist radio for The Paper Lanterns", ShadowToast.getTextOfLatestToast());
        RDIOPlayer player = RDIOPlayer.getPlayer();
        // Waits until the player's source is a Radio, then stops it so it doesn't carry into the
        // next test.
        AppHost.waitFor("the radio", () -> player.getCurrentSongSource() instanceof Radio);
        player.stop();
    }

    @Test
    public void aNewAccountsCollectionAndPlaylistsShowTheirEmptyMessages() {
        // A new account has no collection and no playlists, so each screen must show its empty
        // message instead of rows.
        AppHost.server().addAccount("newcomer@example.com", "new-here", "Nia", "Newcomer");
        AppHost.signIn("newcomer@example.com", "new-here");
        waitForEmpty(Robolectric.buildActivity(ArtistListActivity.class).setup().get(), R.string.collection_empty);
        waitForEmpty(Robolectric.buildActivity(PlaylistsActivity.class).setup().get(), R.string.playlists_empty);
    }
}
