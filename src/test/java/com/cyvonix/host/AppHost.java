package com.cyvonix.host;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.cyvonix.common.local.SettingsStore;
import com.cyvonix.common.net.Session;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import standin.ApiServer;

/** The host's part that tests and the start share: the stand-in server, the main looper, started services. */
public final class AppHost {
    private static ApiServer server;

    private AppHost() {
    }

    /** The stand-in API server, started once on a free port of 127.0.0.1. */
    public static synchronized ApiServer server() {
        if (server == null) {
            try {
                server = ApiServer.start(0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    /** Runs the main looper until the condition holds; replies arrive on other threads. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.nanoTime() + 30_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates and starts the services the app asked for, as the system would. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Signs in through the app's own Session, keeping the credentials as the sign-in screen does, and waits until the session is ready. */
    public static void signIn(String email, String password) {
        SettingsStore.setUserName(email);
        SettingsStore.setPassword(password);
        Session.getInstance().logIn(email, password);
        waitFor("sign-in of " + email, () -> Session.getInstance().isLoggedIn() && Session.getInstance().getUserKey() != null);
    }
}
