/*
 * Hosts four child activities inside one window and swaps between them with a ViewAnimator, or
 * shows a placeholder layout when the session is offline. On each resume it registers as a session
 * listener and calls onSessionReady. That reads the last saved mode from this activity's private
 * preferences and calls the matching switchTo method. Each switchTo method starts its child
 * through the LocalActivityManager and adds the child's decor view to the animator the first time;
 * switchMode then displays it and stores the mode. Dialogs registered through trackDialog are
 * dismissed on pause and destroy, and sign-out results from launched activities end this group.
 */
package com.cyvonix.android.ui;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ViewAnimator;

import com.cyvonix.android.R;
import com.cyvonix.common.net.Session;
import com.cyvonix.common.utils.Log;

import java.util.HashMap;
import java.util.Map;

public class DashboardActivityGroup extends ActivityGroup implements Session.SessionListener {

    /**
     * Mode codes stored under PREFKEY; any stored value other than 1, 2 or 3 is treated as heavy
     * rotation by both switchMode and onSessionReady.
     */
    private static final int SELECTED_HEAVY_ROTATION = 0;
    private static final int SELECTED_QUEUE          = 1;
    private static final int SELECTED_HISTORY        = 2;
    private static final int SELECTED_RECENT_ACTIVITY = 3;
    private static final String TAG         = "DashboardActivity";
    private static final String PREFKEY     = "dashboardMode";

    private ViewAnimator animator;
    private View emptyView;

    /**
     * Position of each child in the animator, or -1 until that child has been added. Positions
     * follow the order of first use: if the queue is opened first and history second they get 0
     * and 1, while an empty view added before them would take 0 instead.
     */
    private int viewIndexHeavyRotation = -1;
    private int viewIndexQueue         = -1;
    private int viewIndexHistory       = -1;
    private int viewIndexRecentActivity = -1;
    private int viewIndexEmpty         = -1;

    private View heavyRotationView;
    private View queueView;
    private View historyView;
    private View recentActivityView;

    /**
     * True while the offline placeholder is displayed; it makes currentActivity report false so a
     * later switch back to the same child is not skipped.
     */
    private boolean emptyViewActive;

    private SharedPreferences prefs;

    /**
     * Dialogs keyed by a caller-chosen code; putting the same code again replaces the earlier
     * entry, and all are dismissed and forgotten on pause and destroy.
     */
    private HashMap<Integer, Dialog> childDialogs;
    private SearchRequestHandler searchRequestHandler;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.searchRequestHandler = new SearchRequestHandler(this);

        animator = new ViewAnimator(this);
        animator.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.zoom_exit));
        animator.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.zoom_enter));

        childDialogs = new HashMap<Integer, Dialog>();

        // Activity-private preferences, so the saved mode belongs to this activity alone.
        prefs = this.getPreferences(MODE_PRIVATE);

        this.setContentView(animator);
    }

    /**
     * Registers a dialog to be closed when this group pauses or is destroyed; the lock matches the
     * one taken while iterating in onPause and onDestroy.
     */
    public void trackDialog(int code, Dialog dialog) {
        synchronized (childDialogs) {
            childDialogs.put(Integer.valueOf(code), dialog);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        synchronized (childDialogs) {
            for (Map.Entry<Integer, Dialog> dialog : childDialogs.entrySet()) {
                Dialog d = dialog.getValue();
                if (d != null && d.isShowing()) {
                    d.dismiss();
                }
            }
            childDialogs.clear();
        }

        // Stops session callbacks while in the background; onResume adds the listener back.
        Session.getInstance().removeListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Session.getInstance().addListener(this);
        // Picks the view from the current session state right away rather than waiting for the
        // next listener callback.
        this.onSessionReady();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        synchronized (childDialogs) {
            for (Map.Entry<Integer, Dialog> dialog : childDialogs.entrySet()) {
                Dialog d = dialog.getValue();
                if (d != null && d.isShowing()) {
                    d.dismiss();
                }
            }
            childDialogs.clear();
        }
    }

    @Override
    public boolean onSearchRequested() {
        return this.searchRequestHandler.onSearchRequested();
    }

    /**
     * Shows the child stored for mode, falling back to heavy rotation for unknown codes, and with
     * saveSetting writes the mode under PREFKEY synchronously through commit. Callers add the
     * child first so the looked-up index is no longer -1.
     */
    private void switchMode(int mode, boolean saveSetting) {
        Log.info(TAG, "Switching to mode: " + Integer.toString(mode));

        int viewIndex;
        switch (mode) {
            case SELECTED_QUEUE:
                viewIndex = viewIndexQueue;
                break;
            case SELECTED_HISTORY:
                viewIndex = viewIndexHistory;
                break;
            case SELECTED_RECENT_ACTIVITY:
                viewIndex = viewIndexRecentActivity;
                break;
            default:
                viewIndex = viewIndexHeavyRotation;
                break;
        }

        // Clearing this re-enables the early return in currentActivity for the child now shown.
        emptyViewActive = false;
        Log.info(TAG, "view index: " + Integer.toString(viewIndex));
        animator.setDisplayedChild(viewIndex);

        if (saveSetting) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(PREFKEY, mode);
            editor.commit();
        }
    }

    /**
     * True only when the named child is the activity manager's current one and the offline
     * placeholder is not covering it; the switchTo methods use this to skip restarting a child
     * already on screen.
     */
    private boolean currentActivity(String actName) {
        String activityId = getLocalActivityManager().getCurrentId();
        if (activityId != null && activityId.contentEquals(actName) && !emptyViewActive ) {
            return true;
        }

        return false;
    }

    public void switchToQueue() {
        if (currentActivity("QueueActivity")){
            return;
        }

        // Starts the child under a fixed id with the single-top flag; that same id is what
        // currentActivity compares against.
        Window w = getLocalActivityManager()
            .startActivity(
                "QueueActivity",
                new Intent(this, QueueActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));

        queueView = w.getDecorView();

        // The view joins the animator only once; later calls keep the first index, so the child
        // count right after adding gives its position.
        if (viewIndexQueue == -1) {
            animator.addView(queueView);
            viewIndexQueue = animator.getChildCount() - 1;
            Log.info(TAG, "Instantiated queue: " + Integer.toString(viewIndexQueue));
        }

        switchMode(SELECTED_QUEUE, true);
    }

    public void switchToHeavyRotation() {
        if (currentActivity("HeavyRotationActivity")){
            return;
        }

       Window w = getLocalActivityManager()
           .startActivity(
                "HeavyRotationActivity",
                new Intent(this, HeavyRotationActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));

        heavyRotationView = w.getDecorView();

        if (viewIndexHeavyRotation == -1) {
            animator.addView(heavyRotationView);
            viewIndexHeavyRotation = animator.getChildCount() - 1;
            Log.info(TAG, "Instantiated heavy rotation: " + Integer.toString(viewIndexHeavyRotation));
        }

        switchMode(SELECTED_HEAVY_ROTATION, true);
    }

    public void switchToHistory() {
        if (currentActivity("HistoryActivity")){
            return;
        }

       Window w = getLocalActivityManager()
            .startActivity(
                "HistoryActivity",
                new Intent(this, HistoryActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));

        historyView = w.getDecorView();

        if (viewIndexHistory == -1) {
            animator.addView(historyView);
            viewIndexHistory = animator.getChildCount() - 1;
            Log.info(TAG, "Instantiated history: " + Integer.toString(viewIndexHistory));
        }

        switchMode(SELECTED_HISTORY, true);
    }

    public void switchToRecentActivity() {
        if (currentActivity("RecentActivityActivity")){
            return;
        }

       Window w = getLocalActivityManager()
           .startActivity(
                "RecentActivityActivity", 
                new Intent(this, RecentActivityActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));

        recentActivityView = w.getDecorView();

        if (viewIndexRecentActivity == -1) {
            animator.addView(recentActivityView);
            viewIndexRecentActivity = animator.getChildCount() - 1;
            Log.info(TAG, "Instantiated recent activity: " + Integer.toString(viewIndexRecentActivity));
        }

        switchMode(SELECTED_RECENT_ACTIVITY, true);
    }

    public void onSessionConnecting() {
    }

    /**
     * Chooses what the group shows: offline sessions get the placeholder, created and added once,
     * while online sessions go to the saved mode. Reached from onResume and onSessionError as well
     * as the session callback.
     */
    public void onSessionReady() {
        Session session = Session.getInstance();
        if (session.isOffline()) {
            if (viewIndexEmpty == -1) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                emptyView = vi.inflate(R.layout.dashboard_empty, null);
                animator.addView(emptyView);
                viewIndexEmpty = animator.getChildCount() - 1;
            }

            animator.setDisplayedChild(viewIndexEmpty);
            emptyViewActive = true;
        } else {
            // Defaults to heavy rotation when nothing has been saved yet; the switchTo call below
            // saves the same mode again.
            int mode = prefs.getInt(PREFKEY, SELECTED_HEAVY_ROTATION);
            switch (mode) {
                case SELECTED_QUEUE:
                    switchToQueue();
                    break;

                case SELECTED_HISTORY:
                    switchToHistory();
                    break;

                case SELECTED_RECENT_ACTIVITY:
                    switchToRecentActivity();
                    break;

                case SELECTED_HEAVY_ROTATION:
                default:
                    switchToHeavyRotation();
                    break;
            }
        }
    }

    /**
     * An error is handled like readiness, so the offline check decides whether the placeholder is
     * shown.
     */
    public void onSessionError(Exception e) {
        this.onSessionReady();
    }


    /**
     * Sends activities launched by a child through this group, so their results arrive in this
     * group's onActivityResult.
     */
    @Override
    public void startActivityFromChild(Activity child, Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }
    
    /**
     * Sign-out or cancelled sign-in from a launched activity closes the whole group, passing
     * RESULT_SIGNOUT to whoever started it; other results go to the default handling.
     */
    @Override
    protected void onActivityResult (final int requestCode, final int resultCode, Intent data) {
        // 100 and 101 mean the user signed out in a child activity
        if (resultCode == RDIOActivity.RESULT_SIGNOUT || resultCode == RDIOActivity.RESULT_SIGNIN_CANCELLED) {
            Log.warning( TAG, "User signed out, propogating" );
            setResult(RDIOActivity.RESULT_SIGNOUT);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
