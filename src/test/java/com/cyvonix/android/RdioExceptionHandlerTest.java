/*
 * Tests that crash logs and user-submitted debug logs reach the server's crash-log intake over
 * HTTPS at its fixed host name. The three sources are an uncaught exception on a new thread, a
 * .crash file written before the app starts, and the debug-log item in the album list menu. Each
 * test first stores the send-crash-logs preference or signs in. It then waits, through received(),
 * for the server to record a log that carries a random marker, and checks the device's copy with
 * keptOnDevice().
 */
package com.cyvonix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;

import com.cyvonix.android.local.AndroidSettingsStore;
import com.cyvonix.android.ui.AlbumListActivity;
import com.cyvonix.host.AppHost;
import com.cyvonix.host.HostApplication;
import com.cyvonix.host.HostTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.Account;

/**
 * Crash logs and debug logs reach the crash-log intake at its fixed host name, over HTTPS. Conscrypt off: with it as
 * the first provider, the JDK's TLS server in the stand-in cannot start a handshake.
 */
@RunWith(HostTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RdioExceptionHandlerTest {
    /**
     * The folder is read from the handler's private static basePath field by reflection, so the
     * test scans the same folder the handler writes to.
     */
    static final File CRASHES = new File((String) ReflectionHelpers.getStaticField(RdioExceptionHandler.class, "basePath"));
    /**
     * Random for each run, so a match in received() or keptOnDevice() cannot come from a log left
     * by another run.
     */
    static final String PENDING = "pending-" + UUID.randomUUID();

    /** The user agreed to send crash logs (the app's stored preference). */
    static void crashLogsAreSent(Context app) throws Exception {
        // Starts the server's fixed host names so that a crash-log upload has something to connect
        // to.
        AppHost.server().startFixedHosts();
        // commit() writes synchronously, so the preference is in place before the test thread
        // crashes or the app starts.
        app.getSharedPreferences(AndroidSettingsStore.PREFS_NAME, 0).edit()
                .putInt(RdioExceptionHandler.CRASHPREFKEY, RdioExceptionHandler.CRASH_SEND).commit();
    }

    /** A device with one crash log that an earlier run could not send. */
    public static class PendingCrashLog extends HostApplication {
        @Override
        public void onCreate() {
            // Runs before super.onCreate(), so the preference and the pending file already exist
            // when the app's own startup runs.
            try {
                crashLogsAreSent(this);
                CRASHES.mkdirs();
                // Earlier .crash files are deleted, so the device holds exactly one pending log.
                for (File f : CRASHES.listFiles((d, name) -> name.endsWith(".crash"))) f.delete();
                try (FileWriter out = new FileWriter(new File(CRASHES, "20240101-000000.crash"))) {
                    out.write(PENDING + "\n");
                }
            } catch (Exception e) {
                // onCreate cannot throw checked exceptions, so any failure is wrapped.
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    static Account.CrashLog received(String text) {
        // Polls until the server has any crash log containing text, then returns the first log
        // that matches.
        AppHost.waitFor("a crash log with " + text, () -> AppHost.server().crashLogs().stream().anyMatch(c -> c.log.contains(text)));
        return AppHost.server().crashLogs().stream().filter(c -> c.log.contains(text)).findFirst().get();
    }

    static boolean keptOnDevice(String text) throws IOException {
        // A match in any .crash file counts; each whole file is read as a string in the platform
        // charset.
        for (File f : CRASHES.listFiles((d, name) -> name.endsWith(".crash"))) {
            if (new String(Files.readAllBytes(f.toPath())).contains(text)) return true;
        }
        return false;
    }

    @Test
    public void aCrashBeforeSignInIsSentAndItsFileRemoved() throws Exception {
        crashLogsAreSent(RuntimeEnvironment.getApplication());
        String marker = "crash-" + UUID.randomUUID();
        // Nothing catches this exception, so it reaches the thread's uncaught-exception handler;
        // join() waits until the thread has ended.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException(marker);
        });
        crashing.start();
        crashing.join();

        Account.CrashLog log = received(marker);
        assertTrue(log.host, log.host.startsWith("m.musicservice.example"));
        assertTrue("sent over HTTPS", log.https);
        assertTrue(log.log.contains("Exception: java.lang.IllegalStateException: " + marker));
        // No one is signed in, so the log must not carry a user id line.
        assertFalse(log.log.contains("User id"));
        // After a successful send, no crash file on the device still holds the marker.
        assertFalse(keptOnDevice(marker));
    }

    @Test
    @Config(application = PendingCrashLog.class)
    public void crashLogsLeftByAnEarlierRunAreSentAtTheStart() throws Exception {
        // The startup upload puts the file's text under a header line and an underline.
        assertTrue(received(PENDING).log.contains("New unsubmitted crashlog found:\n=================\n" + PENDING));
        // Removal may happen after the server records the upload, so it is polled for instead of
        // checked once.
        AppHost.waitFor("the sent log removed", () -> {
            try {
                return !keptOnDevice(PENDING);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void theDebugLogFromTheMenuIsSentWithTheUsersDescription() throws Exception {
        AppHost.server().startFixedHosts();
        AppHost.signIn("listener@example.com", "listen-up");
        AlbumListActivity albums = Robolectric.buildActivity(AlbumListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AlbumListActivity.class).putExtra("id", 1L)).setup().get();
        Menu menu = new RoboMenu(albums);
        albums.onCreateOptionsMenu(menu);
        // The item at index 4 stays hidden through five onPrepareOptionsMenu calls and becomes
        // visible on the sixth.
        for (int i = 0; i < 5; i++) albums.onPrepareOptionsMenu(menu);
        assertFalse(menu.getItem(4).isVisible());
        albums.onPrepareOptionsMenu(menu);
        assertTrue(menu.getItem(4).isVisible());
        albums.onOptionsItemSelected(menu.getItem(4));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String description = "skips-" + UUID.randomUUID();
        ((EditText) shadowOf(dialog).getView()).setText(description);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Account.CrashLog log = received("Description: " + description);
        assertTrue(log.host, log.host.startsWith("m.musicservice.example"));
        assertTrue("sent over HTTPS", log.https);
        // The user is signed in this time, so the log includes the account's id as the server
        // knows it.
        assertTrue(log.log.contains("User id     : " + AppHost.server().account("listener@example.com").id));
        assertEquals("Debug log submitted successfully", ShadowToast.getTextOfLatestToast());
    }
}
