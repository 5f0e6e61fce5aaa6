/*
 * Drives the app's start task through sign-in and the terms screen to Home, and through the
 * failure and exit paths: a wrong password, Back on sign-in, and rejecting the terms. Each test
 * starts a task with Task.launch, reads its top activity and clicks the views a user would.
 * task.settle or AppHost.waitFor lets the resulting work finish before anything is asserted.
 * Stored settings and the session are read afterwards to check what is kept for the next start.
 */
package com.cyvonix.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.widget.TabWidget;
import android.widget.TextView;

import com.cyvonix.common.local.SettingsStore;
import com.cyvonix.common.net.Session;
import com.cyvonix.host.AppHost;
import com.cyvonix.host.HostTestRunner;
import com.cyvonix.host.StartApp;
import com.cyvonix.host.StartApp.Task;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

@RunWith(HostTestRunner.class)
public class HomeActivityTest {

    @Test
    public void aNewUserSignsInAcceptsTheTermsAndLandsOnHomeWithItsThreeTabs() {
        Task task = Task.launch();
        assertTrue(task.top() instanceof SigninActivity);
        StartApp.signIn(task, "listener@example.com", "listen-up");
        assertTrue(task.top() instanceof EULAActivity);
        task.top().findViewById(R.id.accept).performClick();

        TabActivity home = (TabActivity) task.top();
        assertTrue(home instanceof HomeActivity);
        TabWidget tabs = home.getTabHost().getTabWidget();
        // The tab labels are collected into a list and compared in its toString form, so both the
        // order and the number of tabs are checked.
        assertEquals("[Dashboard, Collection, Playlists]", StartApp.texts(tabs, new ArrayList<>()).toString());
        // The first tab is current by default, and switching to index 1 must load the artist list
        // activity.
        assertTrue(home.getLocalActivityManager().getCurrentActivity() instanceof DashboardActivityGroup);
        home.getTabHost().setCurrentTab(1);
        assertTrue(home.getLocalActivityManager().getCurrentActivity() instanceof ArtistListActivity);

        // Signed in and past the terms, the next start goes straight to Home.
        assertTrue(Task.launch().top() instanceof HomeActivity);
    }

    @Test
    public void aWrongPasswordKeepsTheUserOnSignIn() {
        Task task = Task.launch();
        Activity signin = task.top();
        signin.findViewById(R.id.splash_SigninButton).performClick();
        ((TextView) signin.findViewById(R.id.email)).setText("listener@example.com");
        ((TextView) signin.findViewById(R.id.password)).setText("not-my-password");
        signin.findViewById(R.id.signin).performClick();
        // The toast is awaited because the refusal comes back from the server asynchronously, not
        // within the click.
        AppHost.waitFor("the sign-in error", () -> ShadowToast.getLatestToast() != null);

        assertEquals(signin.getString(R.string.loginError), ShadowToast.getTextOfLatestToast());
        assertTrue(task.top() == signin && !signin.isFinishing());
        assertNull(Session.getInstance().getUserKey());
        assertEquals("a refused password is not kept for the next start", "", SettingsStore.getPassword());
    }

    @Test
    public void leavingSignInWithBackClosesTheApp() {
        Task task = Task.launch();
        // Keeps the stack entry at index 1. It must be finishing once Back has been pressed and
        // the task settled, which is how the whole app closing is detected.
        Activity home = task.stack().get(1);
        StartApp.pressBack(task.top());
        task.settle();
        assertTrue(home.isFinishing());
    }

    @Test
    public void rejectingTheTermsSignsOutAndClosesTheApp() {
        Task task = Task.launch();
        StartApp.signIn(task, "listener@example.com", "listen-up");
        Activity home = task.stack().get(1);
        // Rejecting the terms must finish that activity and clear the stored user name and
        // password to empty strings.
        task.top().findViewById(R.id.reject).performClick();
        task.settle();

        assertTrue(home.isFinishing());
        assertEquals("", SettingsStore.getUserName());
        assertEquals("", SettingsStore.getPassword());
    }
}
