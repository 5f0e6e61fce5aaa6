/*
 * Shows a feed of recent activity updates in a list inside a dashboard tab. onCreate builds a list
 * header whose toggle button opens a dashboard popup, adds a footer button that pages in more
 * updates, and registers for session events. When the session is ready, either immediately through
 * the event queue or by a later callback, a logged-in online user gets the everyone feed if they
 * follow nobody and the friends feed otherwise. The first load installs an adapter of UpdateView
 * rows, and later loads only restore the footer button. A long-press menu and modelSelected send a
 * chosen song to the player, an artist to its detail screen and anything else to a song list.
 */
package com.cyvonix.android.ui;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvonix.android.RdioExceptionHandler;
import com.cyvonix.android.ui.views.UpdateView;
import com.cyvonix.android.utils.UIUtils;
import com.cyvonix.common.data.Artist;
import com.cyvonix.common.data.Model;
import com.cyvonix.common.data.Song;
import com.cyvonix.common.data.SongSourceModel;
import com.cyvonix.common.data.update.Update;
import com.cyvonix.common.data.update.UpdateList;
import com.cyvonix.common.net.Session;
import com.cyvonix.common.player.RDIOPlayer;
import com.cyvonix.common.utils.EventQueue;
import com.cyvonix.common.utils.Log;

public class RecentActivityActivity extends ListActivity implements ImageCache.Listener, Session.SessionListener, Model.Listener {

    private static final String TAG = "RecentActivityActivity";
    /**
     * Stays null until onSessionReady runs while logged in and online; the footer button and the
     * load callbacks all act on this list.
     */
    private UpdateList recentActivityList;
    /**
     * The parent activity, cast on the assumption that this activity is hosted inside a
     * DashboardActivityGroup; search and the popup delegate to it.
     */
    private DashboardActivityGroup dashboardGroup;
    /**
     * A new popup is built on each open, so this holds only the latest one, which pause and
     * destroy dismiss.
     */
    private PopupWindow popupWindow;
    private View headerView;
    /**
     * Set to null once it is removed after an empty first load, so that removal happens at most
     * once.
     */
    private LinearLayout footerView;
    private Button moreActivityButton;
    private ProgressBar moreActivityProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RdioExceptionHandler.addActivityToTracelog(this.getLocalClassName() + " -- created");

        dashboardGroup = (DashboardActivityGroup) this.getParent();

        // A window feature must be requested before setContentView, or Android throws at runtime.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.recent_activity);

        ListView lv = getListView();
        // No automatic empty view is used; the no_activity and loading views are shown or hidden
        // by hand in onModelLoaded.
        lv.setEmptyView(null);
        lv.setItemsCanFocus(true);

        // Header and footer are added here, before setListAdapter runs in onModelLoaded, which
        // older ListView versions require.
        addHeaderView();

        // Set up the footer view and click listener.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = (LinearLayout) inflater.inflate(R.layout.more_activity, null);
        moreActivityButton = (Button) footerView.findViewById(R.id.more_activity_button);
        moreActivityProgress = (ProgressBar) footerView.findViewById(R.id.more_activity_progress);

        // The one-shot listener is registered before fetchMoreActivity so it sees the load that
        // call starts, and it removes itself on either outcome so listeners do not pile up across
        // clicks.
        moreActivityButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                recentActivityList.addListener(new Model.Listener() {
                    @Override public void onModelStartedLoading(Model model) {}
                    @Override public void onModelLoaded(Model model) {
                        recentActivityList.removeListener(this);
                        moreActivityButton.setVisibility(View.VISIBLE);
                        moreActivityProgress.setVisibility(View.GONE);
                    }
                    @Override public void onModelError(Model model) {
                        recentActivityList.removeListener(this);
                        Log.error(TAG, "failed to load model - we probably ran out of activity updates");
                        // On failure the footer is removed, so no further page can be requested.
                        getListView().removeFooterView(footerView);
                    }
                });

                // The button is swapped for a spinner until the one-shot listener swaps them back.
                moreActivityButton.setVisibility(View.GONE);
                moreActivityProgress.setVisibility(View.VISIBLE);
                recentActivityList.fetchMoreActivity();
            }
        });
        footerView.setEnabled(false);
        lv.addFooterView(footerView);

        Session s = Session.getInstance();
        s.addListener(this);

        // If the session is not mid-connect, readiness is handled now, deferred through the event
        // queue; otherwise onSessionReady arrives later as a session callback.
        if (!Session.getInstance().isConnecting()) {
            EventQueue.invokeLater(new Runnable(){ @Override public void run() { onSessionReady(); } });
        }
    }

    /**
     * Inflates the dashboard mode header, adds it to the list, sets its icon and label, and wires
     * the toggle button to open or close the dashboard popup.
     */
    public void addHeaderView() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        headerView = inflater.inflate(R.layout.dashboard_mode_header, null);
        ListView lv = getListView();
        lv.addHeaderView(headerView);

        dashboardGroup = (DashboardActivityGroup) this.getParent();

        // Customize the "shade" icon in the dashboard mode toggle.
        ImageView dashboardModeIcon = (ImageView) findViewById(R.id.dashboardModeIcon);
        dashboardModeIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.icn_activity));

        TextView dashboardModeLabel = (TextView) findViewById(R.id.dashboardModeLabel);
        dashboardModeLabel.setText(R.string.dashboard_Activity);

        // Add functionality to the "shade" button.
        ImageButton dashboardToggleButton = (ImageButton) headerView.findViewById(R.id.dashboardModeToggle);
        // A tap while the popup is showing closes it; any other tap builds and shows a fresh
        // popup.
        dashboardToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle the dashboard mode popup window.
                if (popupWindow != null && popupWindow.isShowing()) {
                    Log.info(TAG, "Dismissing dashboard mode popup window");
                    popupWindow.dismiss();
                } else {
                    Log.info(TAG, "Opening dashboard mode popup window");
                    DashboardPopupView layout = new DashboardPopupView(RecentActivityActivity.this,
                            dashboardGroup);
                    // The popup sizes to its content and is not focusable; the layout receives a
                    // reference to it.
                    popupWindow = new PopupWindow(layout,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, false);
                    layout.setPopupWindow(popupWindow);
                    popupWindow.setOutsideTouchable(true);
                    popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);

                    // Show the popup window below the button.
                    popupWindow.showAsDropDown(
                            (ImageView) findViewById(R.id.dashboardModeToggle),
                            0, UIUtils.dipToPixel(-5));
                }
            }
        });
    }

    @Override
    public void onPause() {
        RdioExceptionHandler.addActivityToTracelog(this.getLocalClassName() + " -- paused");

        // Dismiss the popup window.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        RdioExceptionHandler.addActivityToTracelog(this.getLocalClassName() + " -- resumed");

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        RdioExceptionHandler.addActivityToTracelog(this.getLocalClassName() + " -- destroyed");

        // Dismiss the popup window.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }

        // Pairs with the addListener call in onCreate.
        Session s = Session.getInstance();
        s.removeListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onSearchRequested() {
        // Search requests go to the dashboard group rather than to this activity.
        return dashboardGroup.onSearchRequested();
    }

    @Override
    public void onImageCacheUpdated(String url) {
    }

    @Override
    public void onSessionConnecting() {
    }

    @Override
    public void onSessionReady() {
        // When logged out or offline no list is chosen, so nothing loads and the loading view
        // stays visible.
        if (Session.getInstance().isLoggedIn() &&
                !Session.getInstance().isOffline()) {
            // A following count of 0 picks the everyone feed; any other count picks the friends
            // feed.
            if(Session.getInstance().getCurrentUser().getFollowingCount() == 0) {
                recentActivityList = UpdateList.getEveryoneUpdates();
            } else {
                recentActivityList = UpdateList.getFriendUpdates();
            }
            // The activity listens only until the first load finishes; see onModelLoaded.
            recentActivityList.addListener(this);
        }
    }

    @Override
    public void onSessionError(Exception e) {
    }

    @Override
    public void onModelStartedLoading(Model model) { }

    @Override
    public void onModelLoaded(Model model) {
        UpdateList list = (UpdateList) model;
        // Removing itself here means the activity handles just one load; later pages are handled
        // by the footer button's one-shot listener.
        list.removeListener(this);
        // The no_activity view is hidden only when at least one update arrived; an empty list
        // leaves it visible.
        if (list.list.size() > 0) {
            findViewById(R.id.no_activity).setVisibility(View.GONE);
        }
        // A later page just restores the footer button; the adapter from the first load already
        // shows the list.
        if (!list.isInitialLoad()) {
            moreActivityButton.setVisibility(View.VISIBLE);
            moreActivityProgress.setVisibility(View.GONE);
        } else {
            findViewById(R.id.loading).setVisibility(View.GONE);
            // Each row is an UpdateView bound to one Update; every position reports itself
            // disabled, so rows are not clickable as list items.
            setListAdapter(new ListModelAdapter<Update>(this, null, findViewById(R.id.loading), list) {
                @Override
                public void onImageCacheUpdated(String url) { }

                @Override
                public void onSessionReady() { }

                @Override
                protected View newView(int position, ViewGroup parent) {
                    return new UpdateView(RecentActivityActivity.this);
                }

                @Override
                protected void bindView(Update model, int position, View view) {
                    UpdateView sview = (UpdateView) view;
                    sview.update(model);
                }

                @Override
                public boolean areAllItemsEnabled() {
                    return false;
                }

                @Override
                public boolean isEnabled(int position) {
                    return false;
                }
            });
            // An empty first load has no further pages to offer, so the footer is removed; the
            // null and count checks stop a second removal.
            if (list.list.size() == 0) {
                Log.info(TAG, "empty list, removing footer");
                ListView lv = getListView();
                if (footerView != null && lv.getFooterViewsCount() > 0) {
                    lv.removeFooterView(footerView);
                    footerView = null;
                }
            }
        }
    }

    @Override
    public void onModelError(Model model) {
        Log.error(TAG, "failed to load model - we probably ran out of activity updates");
        // Same handling as the footer button's error case: the footer is removed so no more pages
        // are requested.
        getListView().removeFooterView(footerView);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The model comes from the long-pressed view's tag; untagged views and models that can
        // neither sample nor stream get no menu.
        SongSourceModel model = (SongSourceModel) v.getTag();
        if (model == null || (!model.canSample() && !model.canStream())) {
            return;
        }
        menu.setHeaderTitle(model.getName());
        // This activity is passed both as the context and as a further argument to the menu
        // builder.
        MenuBuilder.makeMenu(this, menu, v, this, model);
    }

    /**
     * Songs play at once and open the now-playing screen, artists open their detail view, and any
     * other model, including the artist excluded below, opens a song list.
     */
    public void modelSelected(SongSourceModel targetModel) {
        if (targetModel == null) {
            return;
        }
        if (targetModel instanceof Song) {
            RDIOPlayer.getPlayer().play(targetModel);

            Intent intent = new Intent(RecentActivityActivity.this, NowPlayingActivity.class);
            // CLEAR_TOP makes Android close the activities above an already running now-playing
            // screen instead of stacking a second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, RDIOActivity.REQUEST_NOWPLAYING);
        }
        // Artist with ID 62 is handled by the generic song list instead of the artist detail view.
        else if (targetModel instanceof Artist && ((Artist)targetModel).getID() != 62) {
            Intent intent = new Intent(RecentActivityActivity.this, ArtistDetailView.class);
            intent.putExtra("id", ((Artist)targetModel).getID());
            startActivityForResult(intent, RDIOActivity.REQUEST_GENERIC);
        }
        else {
            Intent intent = SongListActivity.getActivityForModel(this, targetModel);
            startActivityForResult(intent, RDIOActivity.REQUEST_GENERIC);
        }
    }
}
