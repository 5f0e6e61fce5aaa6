/*
 * Lists the signed-in user's playlists in up to three groups (owned, collaborations and
 * subscribed), each with a header row before it. A launch with ACTION_CREATE_SHORTCUT switches on
 * shortcut mode, which logs in from stored settings if needed. In that mode a tap returns a
 * home-screen shortcut intent and finishes the activity, instead of opening the playlist's song
 * list. The adapter's onModelLoaded rebuilds the section titles and the activity's headerPositions
 * vector. getCount adds one row for each non-empty group, and getItem and getModelItem map a list
 * position to a model index through indexForPosition by subtracting the headers that come before
 * it.
 */
package com.cyvonix.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvonix.android.ui.views.ListHeaderView;
import com.cyvonix.android.ui.views.PlaylistItemView;
import com.cyvonix.common.data.ListModel;
import com.cyvonix.common.data.Model;
import com.cyvonix.common.data.Playlist;
import com.cyvonix.common.local.SettingsStore;
import com.cyvonix.common.net.Session;
import com.cyvonix.common.utils.Log;

import java.util.Vector;

/**
 * A list view showing the current user's playlists.
 */
public class PlaylistsActivity extends BaseListActivity<Playlist>
{
    private static final String TAG = "PlaylistsActivity";
    /**
     * True only when the activity was started to create a shortcut; it controls the sign-in check
     * and what a tap does.
     */
    private Boolean mShortcutMode = false;
    /**
     * List positions of the section header rows, filled by the adapter on each load and read by
     * indexForPosition, so both sides always see the same layout.
     */
    private Vector<Integer> headerPositions = new Vector<Integer>();
    /**
     * View type values must lie from 0 to getViewTypeCount() - 1, which is why the two types are 0
     * and 1 and the count is 2.
     */
    private static final int HEADER_VIEW_TYPE = 0;

    private static final int CONTENT_VIEW_TYPE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        if (i != null && i.getAction() != null && i.getAction().equals(Intent.ACTION_CREATE_SHORTCUT))
        {
            mShortcutMode = true;

            // In shortcut mode the user may not have gone through the normal start-up, so a login
            // is started with the stored user name and password.
            if (!Session.getInstance().isLoggedIn())
            {
                Log.info(TAG, "Not logged in, logging in now...");

                // Make sure we have the creds.
                String email = SettingsStore.getUserName();
                String password = SettingsStore.getPassword();

                Session.getInstance().logIn(email, password);
            }
        }
        else
        {
            // The context menu is only registered outside shortcut mode, where a long press has a
            // meaning.
            addContextMenu();
        }
    }

    @Override
    protected boolean showNowPlayingIndicator()
    {
        return false;
    }

    @Override
    protected boolean showOfflineIndicator()
    {
        return false;
    }

    @Override
    protected boolean createOptionsMenu()
    {
        return false;
    }

    protected boolean shouldCheckSignedIn()
    {
        return mShortcutMode;
    }

    protected boolean canShowSubscriptionDialog()
    {
        return false;
    }

    /**
     * Begin loading the data for this activity.
     */
    public void loadModel()
    {
        // When not logged in, nothing is loaded. The first call sets the collection's playlists as
        // the model, and later calls reload the model already set.
        if (Session.getInstance().isLoggedIn())
        {
            if (adapter.getModel() == null)
            {
                adapter.setModel(Session.getInstance().getCurrentUser().getCollection().getPlaylists());
            }
            else
            {
                adapter.getModel().load();
            }
        }
    }

    /**
     * Counts the headers strictly before the position and subtracts them. Example: "Yours" at 0
     * with 3 owned playlists, and "Collaborations" at 4; position 5 has headers 0 and 4 before it,
     * so it maps to index 3. This is correct only if the flat model list holds owned,
     * collaborations and subscribed playlists in that order.
     */
    protected int indexForPosition(int position)
    {
        int headerCount = 0;
        for (int i : headerPositions)
        {
            if (i < position)
            {
                headerCount++;
            }
        }

        return position - headerCount;
    }

    /**
     * Create and attach the adapter to use for list items.
     */
    protected void createAdapter()
    {
        adapter = new ListAdapter(this, null) {
            private Vector<String> sections = new Vector<String>();
            private Vector<Vector<?>> lists = new Vector<Vector<?>>();

            @Override
            public int getViewTypeCount()
            {
                return 2;
            }

            @Override
            public void onModelLoaded(Model model)
            {
                super.onModelLoaded(model);

                // The loaded model must be a PlaylistList, because the three groups are read from
                // it.
                Playlist.PlaylistList playlists = (Playlist.PlaylistList)model;

                int modelCounter = 0;
                // The vectors are cleared first, so a reload does not append a second set of
                // headers.
                sections.removeAllElements();
                lists.removeAllElements();
                headerPositions.removeAllElements();

                if (!playlists.getOwned().isEmpty())
                {
                    sections.add("Yours");
                    lists.add(playlists.getOwned());
                    headerPositions.add(modelCounter);
                    // The next header comes after this header row and its items. Example: a header
                    // at 0 with 3 owned playlists puts the next header at 4.
                    modelCounter += playlists.getOwned().size() + 1;
                }

                if (!playlists.getCollaborations().isEmpty())
                {
                    sections.add("Collaborations");
                    lists.add(playlists.getCollaborations());
                    headerPositions.add(modelCounter);
                    modelCounter += playlists.getCollaborations().size() + 1;
                }

                if (!playlists.getSubscribed().isEmpty())
                {
                    sections.add("Subscribed");
                    lists.add(playlists.getSubscribed());
                    // Subscribed is the last group, so the counter is not advanced.
                    headerPositions.add(modelCounter);
                }
            }

            @Override
            public int getItemViewType(int position)
            {
                return (isObjectHeader(position)) ? HEADER_VIEW_TYPE: CONTENT_VIEW_TYPE;
            }

            protected View newView(int position, ViewGroup parent)
            {
                // The view class is chosen by the row's type, so a recycled header view is never
                // bound as a playlist row, or the reverse.
                return getItemViewType(position) == HEADER_VIEW_TYPE ? new ListHeaderView(PlaylistsActivity.this) : new PlaylistItemView(PlaylistsActivity.this);
            }

            protected void bindView(Playlist model, int position, View view)
            {
                if (getItemViewType(position) == HEADER_VIEW_TYPE)
                {
                    ListHeaderView headerView = (ListHeaderView)view;
                    // Titles and header positions are appended together, so the header's index in
                    // headerPositions is also its index in sections.
                    headerView.setText(sections.elementAt(headerPositions.indexOf(position)));
                }
                else
                {
                    super.bindView(model, position, view);
                }
            }

            public int getCount()
            {
                // Applies the same non-empty checks as onModelLoaded, so the number of extra rows
                // matches headerPositions. Example: 3 owned, no collaborations and 2 subscribed
                // gives 5 + 2 = 7 rows.
                int headerCount = 0;
                if (model != null)
                {
                    Playlist.PlaylistList playlists = (Playlist.PlaylistList)model;

                    if (!playlists.getOwned().isEmpty())
                    {
                        headerCount++;
                    }
                    if (!playlists.getCollaborations().isEmpty())
                    {
                        headerCount++;
                    }
                    if (!playlists.getSubscribed().isEmpty())
                    {
                        headerCount++;
                    }
                }

                return super.getCount() + headerCount;
            }

            private boolean isObjectHeader(int position) {
                return headerPositions.contains(position);
            }

            public Playlist getModelItem(int position)
            {
                // Header rows have no playlist, so null is returned for them.
                return (isObjectHeader(position)) ? null : super.getModelItem(indexForPosition(position));
            }

            public Object getItem(int position)
            {
                return isObjectHeader(position) ? null : super.getItem(indexForPosition(position));
            }
        };
    }

    protected boolean shouldCheckPlayingElsewhere()
    {
        return false;
    }

    /**
     * Handles responding to an item selection by the user.
     *
     * @param playlist The selected item.
     * @param clickIndex The index of the selected item in the list.
     */
    public void onModelSelected(Playlist playlist, int clickIndex)
    {
        if (mShortcutMode)
        {
            Log.info(TAG, "Making shortcut for: " + playlist);

            // The shortcut opens NowPlayingActivity with autoplay set and the playlist's key, id
            // and type, which are the same three extras used to describe a model elsewhere.
            Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
            shortcutIntent.setClassName(getApplicationContext(), NowPlayingActivity.class.getName());
            shortcutIntent.putExtra("autoplay", true);
            shortcutIntent.putExtra("key", playlist.getKey());
            shortcutIntent.putExtra("id", playlist.getID());
            shortcutIntent.putExtra("type", playlist.getType());

            Intent intent = new Intent();
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, playlist.getName());
            Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.icn_shortcut);
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

            // The shortcut is handed back as this activity's result to the caller that asked for
            // ACTION_CREATE_SHORTCUT.
            setResult(RESULT_OK, intent);
            finish();
        }
        else
        {
            // Outside shortcut mode, the playlist's song list opens in a new activity.
            Intent intent = SongListActivity.getActivityForModel(this, playlist);
            startActivityForResult(intent, REQUEST_GENERIC);
        }
    }

    public void onModelLoaded(Model m)
    {
        super.onModelLoaded(m);

        // if the model is empty, fill in the empty view's text and icon
        ListModel<Playlist> model = (ListModel<Playlist>)m;
        // An empty list gets a message that depends on whether the session is offline, plus the
        // no-playlists icon.
        if (model.list.isEmpty())
        {
            TextView empty = (TextView)findViewById(R.id.emptyText);
            if (Session.getInstance().isOffline())
            {
                empty.setText(R.string.playlists_emptyOffline);
            }
            else
            {
                empty.setText(R.string.playlists_empty);
            }

            ImageView icon = (ImageView)findViewById(R.id.emptyIcon);
            icon.setImageDrawable(getResources().getDrawable(R.drawable.icn_noplaylists));
        }
    }
}
