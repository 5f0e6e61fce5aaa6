package com.cyvonix.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.cyvonix.common.local.SettingsStore;
import com.cyvonix.common.net.Session;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import standin.Account;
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

    /** Runs the main looper for two seconds, so that work which should not happen has had its chance to. */
    public static void settle(String what) {
        long end = System.nanoTime() + 2_000_000_000L;
        waitFor(what, () -> System.nanoTime() > end);
    }

    /**
     * Runs the call on a thread of its own while the main looper runs, as blocking network work needs here (the app
     * hands its replies on through the main looper), and returns its result; a failure comes as ExecutionException.
     */
    public static <T> T offMainThread(String what, Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        waitFor(what, task::isDone);
        return task.get();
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

    /** Another client of the account (the web site, another device) signs in to the stand-in and calls the JSON API method with the form. */
    public static void callAsAnotherClient(Account user, String method, String form) throws IOException {
        HttpURLConnection login = post("logInUser/", "email=" + user.email + "&password=" + user.password, null);
        String cookie = login.getHeaderField("Set-Cookie").split(";")[0];
        assertEquals(200, post(method, form, cookie).getResponseCode());
    }

    private static HttpURLConnection post(String method, String form, String cookie) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server().baseUrl() + "api/json/" + method).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        c.getResponseCode();
        return c;
    }

    /** Signs in through the app's own Session, keeping the credentials as the sign-in screen does, and waits until the session is ready. */
    public static void signIn(String email, String password) {
        SettingsStore.setUserName(email);
        SettingsStore.setPassword(password);
        Session.getInstance().logIn(email, password);
        waitFor("sign-in of " + email, () -> Session.getInstance().isLoggedIn() && Session.getInstance().getUserKey() != null);
    }
}
