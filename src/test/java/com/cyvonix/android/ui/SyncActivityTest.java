/*
 * Checks the sync screen end to end. After signing in and marking an album for offline from its
 * menu, the menu's sync item opens the sync screen, which lists the album as waiting, with the
 * paused button label. On a charging battery, a tap on the button empties the list and switches
 * the label. The album is unmarked at the end, and unpaid also drops song 1004 and the paid flag,
 * since the server's account lasts across tests.
 */
package com.cyvonix.android.ui;

import static com.cyvonix.android.ui.CollectionScreensTest.EMAIL;
import static com.cyvonix.android.ui.CollectionScreensTest.album;
import static com.cyvonix.android.ui.CollectionScreensTest.menu;
import static com.cyvonix.android.ui.CollectionScreensTest.next;
import static com.cyvonix.android.ui.CollectionScreensTest.rows;
import static com.cyvonix.android.ui.CollectionScreensTest.signIn;
import static com.cyvonix.android.ui.CollectionScreensTest.text;
import static com.cyvonix.android.ui.CollectionScreensTest.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;

import com.cyvonix.host.AppHost;
import com.cyvonix.host.HostTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import standin.Account;

/** The sync screen, opened from the menu: what waits to be synced, and the sync button. */
@RunWith(HostTestRunner.class)
public class SyncActivityTest {

    @After
    public void unpaid() {
        Account account = AppHost.server().account(EMAIL);
        account.offlineSongs.remove(1004L);
        account.paid = false;
    }

    @Test
    public void syncShowsWhatWaitsAndSyncsIt() {
        signIn();
        Account account = AppHost.server().account(EMAIL);
        // Set before marking, because the server refuses downloads for an unpaid account.
        account.paid = true;
        SongListActivity album = album("Mira Okafor", "Small Hours");
        // The menu label carries the count of songs to sync; the server's offline set then gains
        // song 1004, which the next wait checks.
        menu(album.getListView(), "Small Hours", "Sync to mobile (1 song)");
        AppHost.waitFor("Small Hours marked for sync", () -> account.offlineSongs.contains(1004L));

        shadowOf(album).clickMenuItem(RDIOActivity.MENU_SYNC);
        SyncActivity sync = next(album);
        // The row joins name, sync state and detail with " | ", and the list fills asynchronously,
        // so it is waited for.
        waitForRows(sync, "Small Hours | Waiting to sync | Album by Mira Okafor - 3 songs");
        assertEquals(sync.getString(R.string.sync_PausedButtonLabel), text(sync.findViewById(R.id.syncButton)));
        // Syncing stops on a low battery unless the device is charging.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // The charging broadcast is sticky and already in place when the tap starts syncing.
        sync.findViewById(R.id.syncButton).performClick();
        // Both conditions are needed: the list can be empty before the button label has switched.
        AppHost.waitFor("synced", () -> rows(sync.getListView()).isEmpty() && text(sync.findViewById(R.id.syncButton)).equals(sync.getString(R.string.sync_NotSyncingButtonLabel)));
        menu(album.getListView(), "Small Hours", "Remove from mobile");
        AppHost.waitFor("Small Hours unmarked", () -> !account.offlineSongs.contains(1004L));
    }
}
