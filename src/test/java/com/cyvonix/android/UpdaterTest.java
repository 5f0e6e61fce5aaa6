/*
 * Checks that the app posts notification 1 when the server's minimum version code is higher than
 * the app's. That notification's content intent is a VIEW action that opens a market details page.
 * NewerVersionOut raises the minimum before the app starts, and tearDown lowers it again.
 */
package com.cyvonix.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.cyvonix.host.AppHost;
import com.cyvonix.host.HostApplication;
import com.cyvonix.host.HostTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(HostTestRunner.class)
public class UpdaterTest {

    /** The server asks for a newer version than the app's when a new process starts. */
    public static class NewerVersionOut extends HostApplication {
        @Override
        public void onCreate() {
            // Set before super.onCreate(), so the version check made during startup sees it.
            AppHost.server().setMinVersionCode(2);
            super.onCreate();
        }
    }

    @After
    public void tearDown() {
        // Reset to 1 so that later tests using the same server do not get the update notification.
        AppHost.server().setMinVersionCode(1);
    }

    @Test
    @Config(application = NewerVersionOut.class)
    public void aNewerVersionCodePostsTheUpdateNotification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification can arrive after startup finishes, so the test polls for it.
        AppHost.waitFor("the update notification", () -> shadowOf(nm).getNotification(1) != null);
        Notification n = shadowOf(nm).getNotification(1);
        Intent update = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals("market://details?id=com.cyvonix.android.ui", update.getDataString());
    }
}
