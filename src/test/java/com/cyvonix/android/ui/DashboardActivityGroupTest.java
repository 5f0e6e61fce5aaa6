/*
 * Tests the dashboard's modes as a user reaches them: a launched task signs in, the accept button
 * is tapped, and the dashboard is taken from the home tab activity's local activity manager. Modes
 * are chosen from the popup that the shown mode's header opens. Each mode is checked by waiting
 * for a server item and then for its label in the window's texts. The first test also shows the
 * chosen mode is kept for the next launch; the second empties the account on the server and signs
 * in again.
 */
package com.cyvonix.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TabActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;

import com.cyvonix.host.AppHost;
import com.cyvonix.host.HostTestRunner;
import com.cyvonix.host.StartApp;
import com.cyvonix.host.StartApp.Task;

import java.io.IOException;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;

import standin.Account;

@RunWith(HostTestRunner.class)
public class DashboardActivityGroupTest {

    @Test
    public void eachModeShowsTheServersDataAndTheChosenModeIsKept() throws IOException {
        Account user = AppHost.server().addAccount("dashboard@example.com", "dash-board", "Dana", "Board");
        // One queued album and two plays a minute (60,000 ms) apart give the queue, history and
        // heavy rotation modes something to show.
        user.queue.add("a103");
        user.plays.add(new Account.Play(1004, System.currentTimeMillis() - 60000, "a", 102));
        user.plays.add(new Account.Play(1005, System.currentTimeMillis(), "a", 102));
        Task task = Task.launch();
        StartApp.signIn(task, user.email, user.password);
        // Tapping accept on the screen left on top after sign-in leads to the home tab activity
        // that dashboard() reads.
        task.top().findViewById(R.id.accept).performClick();
        DashboardActivityGroup dashboard = dashboard(task);

        // No mode has been chosen yet, so this is the mode a fresh account opens on.
        assertShows(dashboard, "Heavy Rotation", "Small Hours");
        choose(dashboard, R.id.dashboard_mode_your_queue);
        assertShows(dashboard, "Your Queue", "Tidewater");
        choose(dashboard, R.id.dashboard_mode_your_history);
        assertShows(dashboard, "Your History", "Small Hours");
        // The user adds a song to the collection on the web site: the server records it as their activity.
        AppHost.callAsAnotherClient(user, "addToLibrary/", "type=t&ids=1009");
        choose(dashboard, R.id.dashboard_mode_recent_activity);
        assertShows(dashboard, "Recent Activity", "Dana Board");

        // A new launch opens on the mode chosen last; choosing heavy rotation there is what the
        // launch after it shows.
        DashboardActivityGroup again = dashboard(Task.launch());
        assertEquals("RecentActivityActivity", again.getLocalActivityManager().getCurrentId());
        choose(again, R.id.dashboard_mode_heavy_rotation);
        assertEquals("HeavyRotationActivity", dashboard(Task.launch()).getLocalActivityManager().getCurrentId());
    }

    @Test
    public void aQueueAndHistoryEmptiedElsewhereSaySoOnTheNextSignIn() {
        Account user = AppHost.server().addAccount("emptied@example.com", "all-gone", "Emma", "Empty");
        user.queue.add("a103");
        user.plays.add(new Account.Play(1004, System.currentTimeMillis(), "a", 102));
        Task task = Task.launch();
        StartApp.signIn(task, user.email, user.password);
        task.top().findViewById(R.id.accept).performClick();
        DashboardActivityGroup dashboard = dashboard(task);
        choose(dashboard, R.id.dashboard_mode_your_queue);
        assertShows(dashboard, "Your Queue", "Tidewater");
        choose(dashboard, R.id.dashboard_mode_your_history);
        assertShows(dashboard, "Your History", "Small Hours");

        // The data is emptied on the server only; the next sign-in must turn the shown history
        // mode, and then the queue mode, to their empty messages.
        user.queue.clear();
        user.plays.clear();
        AppHost.signIn(user.email, user.password);
        assertShows(dashboard, "Your History", "No history yet");
        choose(dashboard, R.id.dashboard_mode_your_queue);
        assertShows(dashboard, "Your Queue", "Your queue is empty");
    }

    private static DashboardActivityGroup dashboard(Task task) {
        TabActivity home = (TabActivity) task.top();
        // The dashboard is a child activity kept under this id in the home tab activity.
        return (DashboardActivityGroup) home.getLocalActivityManager().getActivity("DashboardActivityGroup");
    }

    /** Opens the mode popup from the shown mode's header, as the user does, and taps a mode. */
    private static void choose(DashboardActivityGroup dashboard, int mode) {
        Activity shown = dashboard.getLocalActivityManager().getCurrentActivity();
        shown.findViewById(R.id.dashboardModeToggle).performClick();
        View popup = null;
        // The popup is its own window, so every window root is searched; of the shown windows that
        // hold the mode's row, the last one found is tapped.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            View row = root.isShown() ? root.findViewById(mode) : null;
            if (row != null) popup = row;
        }
        popup.performClick();
    }

    /** Waits until the shown mode has the server's item, then checks it is the mode named. */
    private static void assertShows(DashboardActivityGroup dashboard, String label, String item) {
        AppHost.waitFor(label + " with " + item, () -> texts(dashboard).contains(item));
        // The label must be a whole line: the texts start and end with a newline, so the first or
        // last line can match and a label inside longer text can't.
        assertTrue(texts(dashboard), texts(dashboard).contains("\n" + label + "\n"));
    }

    private static String texts(DashboardActivityGroup dashboard) {
        return "\n" + String.join("\n", StartApp.texts(dashboard.getWindow().getDecorView(), new ArrayList<>())) + "\n";
    }
}
