/*
 * Shows the play queue as one mode of a dashboard activity group. A header row carries the mode
 * icon, the label and a toggle that opens a dropdown popup for switching modes. The queue is
 * loaded only when the user is logged in and online. If it loads empty, the whole content view is
 * replaced by a hand-built layout that reuses the header and keeps a hidden list. The header takes
 * list position 0, so click and menu positions are shifted down by one. Tapping a song plays it
 * and opens the now-playing screen, while tapping any other source opens its song list.
 */
package com.cyvonix.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyvonix.android.ui.views.QueueItemView;
import com.cyvonix.android.utils.UIUtils;
import com.cyvonix.common.data.Model;
import com.cyvonix.common.data.Queue;
import com.cyvonix.common.data.Song;
import com.cyvonix.common.data.SongSourceModel;
import com.cyvonix.common.net.Session;
import com.cyvonix.common.player.RDIOPlayer;
import com.cyvonix.common.utils.Log;

public class QueueActivity extends BaseListActivity<SongSourceModel>
{
    private static final String TAG = "QueueActivity";
    /**
     * The parent group, set in addHeaderView; onSearchRequested forwards searches to it.
     */
    private DashboardActivityGroup dashboardGroup;
    /**
     * A new popup is made each time the toggle opens it. It is dismissed in onPause and onDestroy,
     * so it is not left showing over a window that is going away.
     */
    private PopupWindow popupWindow;
    private View headerView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addContextMenu();
    }

    @Override
    protected void onDestroy()
    {
        if (popupWindow != null && popupWindow.isShowing())
        {
            popupWindow.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        if (popupWindow != null && popupWindow.isShowing())
        {
            popupWindow.dismiss();
        }
        super.onPause();
    }

    @Override
    public void addHeaderView()
    {
        ListView list = getListView();
        // The list's empty view is hidden and detached, so the list and its header stay on screen
        // while the queue has no rows.
        list.getEmptyView().setVisibility(View.GONE);
        list.setEmptyView(null);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        headerView = inflater.inflate(R.layout.dashboard_mode_header, null);
        list.addHeaderView(headerView);

        // update the dashboard mode header
        dashboardGroup = (DashboardActivityGroup)getParent();
        ImageView icon = (ImageView)findViewById(R.id.dashboardModeIcon);
        icon.setImageDrawable(getResources().getDrawable(R.drawable.icn_queue));
        TextView label = (TextView)findViewById(R.id.dashboardModeLabel);
        label.setText(R.string.dashboard_Queue);

        ImageButton toggleButton = (ImageButton)headerView.findViewById(R.id.dashboardModeToggle);
        toggleButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A second tap on the toggle closes the open popup instead of opening another one.
                if (popupWindow != null && popupWindow.isShowing())
                {
                    Log.info(TAG, "Dismissing dashboard mode popup window");
                    popupWindow.dismiss();
                }
                else
                {
                    Log.info(TAG, "Opening dashboard mode popup window");
                    DashboardPopupView inflatedView = new DashboardPopupView(QueueActivity.this, dashboardGroup);
                    // The popup is not focusable and closes on touches outside it, so the list
                    // behind it keeps receiving input.
                    popupWindow = new PopupWindow(inflatedView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, false);
                    inflatedView.setPopupWindow(popupWindow);
                    popupWindow.setOutsideTouchable(true);
                    popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);

                    ImageView toggle = (ImageView)findViewById(R.id.dashboardModeToggle);
                    // The popup drops down from the toggle, raised 5 dip so that it overlaps the
                    // header's edge.
                    popupWindow.showAsDropDown(toggle, 0, UIUtils.dipToPixel(-5));
                }
            }
        });
    }

    @Override
    public boolean onSearchRequested()
    {
        return dashboardGroup.onSearchRequested();
    }

    /**
     * Begin loading the data for this activity.
     */
    public void loadModel()
    {
        // When logged out or offline, no model is set, so the list keeps only its header.
        if (Session.getInstance().isLoggedIn() && !Session.getInstance().isOffline())
        {
            adapter.setModel(Queue.getQueue());
        }
    }

    /**
     * Create and attach the adapter to use for list items.
     */
    protected void createAdapter()
    {
        adapter = new ListAdapter(this, null) {
            public View newView(int position, ViewGroup parent)
            {
                return new QueueItemView(QueueActivity.this);
            }

            @Override
            public void onModelLoaded(Model model)
            {
                if (((Queue)model).list.size() == 0)
                {
                    Log.warning(TAG, "Empty queue");
                    LinearLayout emptyView = new LinearLayout(QueueActivity.this);
                    emptyView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
                    emptyView.setOrientation(LinearLayout.VERTICAL);
                    emptyView.setBackgroundColor(0xffffffff);

                    // re-add the header view
                    ViewGroup headerParent = (ViewGroup)headerView.getParent();
                    if (headerParent != null)
                    {
                        headerParent.removeViewInLayout(headerView);
                    }
                    emptyView.addView(headerView);
                    emptyView.setPadding(0, 0, 0, 0);

                    LinearLayout emptyContentView = new LinearLayout(QueueActivity.this);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
                    params.gravity = Gravity.CENTER;
                    emptyContentView.setGravity(Gravity.CENTER);
                    emptyContentView.setLayoutParams(params);
                    emptyContentView.setOrientation(LinearLayout.VERTICAL);
                    // The 50-pixel side padding keeps the centred title and message away from the
                    // screen edges.
                    emptyContentView.setPadding(50, 0, 50, 0);
                    TextView emptyTitle = new TextView(QueueActivity.this);
                    emptyTitle.setText(R.string.queue_emptyTitle);
                    emptyTitle.setTextAppearance(QueueActivity.this, R.style.DashboardEmptyTitle);
                    emptyTitle.setGravity(Gravity.CENTER);
                    emptyContentView.addView(emptyTitle);
                    TextView emptyMessage = new TextView(QueueActivity.this);
                    emptyMessage.setText(R.string.queue_emptyMessage);
                    emptyMessage.setTextAppearance(QueueActivity.this, R.style.DashboardEmptyMessage);
                    emptyMessage.setGravity(Gravity.CENTER);
                    emptyContentView.addView(emptyMessage);
                    emptyView.addView(emptyContentView);

                    // A ListView that is not shown but has the platform list id is added, so the
                    // new content still contains a list under that id.
                    ListView list = new ListView(QueueActivity.this);
                    list.setId(android.R.id.list);
                    list.setVisibility(View.GONE);
                    emptyView.addView(list);

                    // This replaces the whole screen, including the old list, with the header and
                    // the empty-queue message.
                    setContentView(emptyView);
                }
                else
                {
                    // Only a queue with at least one item goes through the normal list handling.
                    super.onModelLoaded(model);
                }
            }
        };
    }

    @Override
    protected Object getMenuFocus(int position)
    {
        // don't provide a menu focus for the header item
        return position == 0 ? null : adapter.getModelItem(position-1);
    }

    protected boolean showNowPlayingIndicator()
    {
        return false;
    }

    protected boolean showOfflineIndicator()
    {
        return false;
    }

    protected boolean createOptionsMenu()
    {
        return false;
    }

    protected boolean shouldCheckSignedIn()
    {
        return false;
    }

    protected boolean canShowSubscriptionDialog()
    {
        return false;
    }

    /**
     * Every callback is empty, so player events cause no change on this screen.
     */
    protected RDIOPlayer.Listener playerListener = new RDIOPlayer.Listener()
    {
        @Override
        public void playerSongChanged(Song currentSong)
        {
        }

        @Override
        public void playerIsBuffering(boolean isBuffering)
        {
        }

        @Override
        public void playerStateChanged(int state)
        {
        }

        @Override
        public void playerSourceChanged(SongSourceModel newSource)
        {
        }

        @Override
        public void playbackProgressChanged(int position, int length, int complete, int percentLoaded)
        {
        }

        @Override
        public void playerPlayingElsewhere(boolean playingElsewhere)
        {
        }
    };

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // The header is at position 0, so each position is lowered by one before the parent
        // handles it; position 1 becomes item 0.
        super.onListItemClick(l, v, position-1, id);
    }

    /**
     * Handles responding to an item selection by the user.
     *
     * @param ssm The selected source.
     * @param rowIndex The selected item's index.
     */
    public void onModelSelected(SongSourceModel ssm, int rowIndex)
    {
        if (ssm instanceof Song)
        {
            // The song starts playing before the now-playing screen opens. FLAG_ACTIVITY_CLEAR_TOP
            // reuses an existing NowPlayingActivity in the task by closing the activities above
            // it.
            RDIOPlayer.getPlayer().play(ssm);

            Intent intent = new Intent(this, NowPlayingActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, REQUEST_NOWPLAYING);
        }
        else
        {
            // Albums, playlists and other sources open their song list instead of playing straight
            // away.
            Intent intent = SongListActivity.getActivityForModel(this, ssm);
            startActivityForResult(intent, REQUEST_GENERIC);
        }
    }
}
