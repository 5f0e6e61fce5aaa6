/*
 * Shows the songs of one source as a dark-themed list, with a now-playing header row above them
 * and a running number beside each song. getActivityForModel puts the model into a shared weak
 * table under its key and passes the key, id, type and a close-on-select flag as intent extras.
 * The header from addHeaderView sits at list position 0, so onListItemClick and getMenuFocus
 * ignore it and shift every other position down by one before handing it to the parent. A selected
 * song plays the source from that song's index, and a null song plays the whole source.
 */
package com.cyvonix.android.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cyvonix.android.ui.views.NowPlayingSongView;
import com.cyvonix.android.ui.views.OfflineIndicatorView;
import com.cyvonix.android.ui.views.SongListHeaderView;
import com.cyvonix.android.utils.UIUtils;
import com.cyvonix.common.data.ListModel;
import com.cyvonix.common.data.Song;
import com.cyvonix.common.data.SongSourceModel;
import com.cyvonix.common.player.RDIOPlayer;
import com.cyvonix.common.utils.Log;
import com.cyvonix.common.utils.WeakHashtable;

public class NowPlayingDetailActivity extends SongListActivity
{
    private static final String TAG = "NowPlayingDetailActivity";

    public static Intent getActivityForModel(Context context, SongSourceModel model, boolean closeOnSelect)
    {
        // The table is created on the first call and then kept in a static field, so every later
        // call adds to the same table of initial size 10.
        if (loadingHandoffTable == null)
        {
            loadingHandoffTable = new WeakHashtable(10);
        }
        // Stored under the same key that goes into the "key" extra below, so the started activity
        // can find the model object by that key.
        loadingHandoffTable.put(model.getKey(), model);

        Intent intent;
        intent = new Intent(context, NowPlayingDetailActivity.class);
        intent.putExtra("key", model.getKey());
        intent.putExtra("id", model.getID());
        intent.putExtra("type", model.getType());
        intent.putExtra("closeOnSelect", closeOnSelect);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The divider, background and cache colour hint share one dark tone, so scrolling does not
        // flash a different background behind the rows.
        getListView().setDivider(new ColorDrawable(0xFF333333));
        getListView().setDividerHeight(UIUtils.dipToPixel(1));
        getListView().setBackgroundColor(0xFF222222);
        getListView().setSelector(R.drawable.list_selector_background_inverted);
        getListView().setCacheColorHint(0xFF222222);

        // get rid of the now playing indicator on this screen
        View nowPlayingNotifier = findViewById(R.id.nowplayingnotifier);
        if (nowPlayingNotifier != null)
        {
            nowPlayingNotifier.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // Position 0 is the now-playing header, so taps on it do nothing; position 3, for example,
        // reaches the parent as song index 2.
        if (position != 0)
        {
            super.onListItemClick(l, v, position-1, id);
        }
    }

    @Override
    protected Object getMenuFocus(int position)
    {
        // don't provide a menu focus for the header item
        return position == 0 ? null : super.getMenuFocus(position-1);
    }

    @Override
    public void onModelSelected(Song s, int index)
    {
        // if we selected a song, play the source from the selected position. otherwise, play the entire source.
        if (s != null)
        {
            Log.info(TAG, "Click on " + s.getName());
            // The source is played starting at the tapped song's index.
            RDIOPlayer.getPlayer().play(source, index);
        }
        else
        {
            Log.info(TAG, "Play source");
            RDIOPlayer.getPlayer().play(source);
        }
    }

    @Override
    protected void addHeaderView()
    {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.now_playing_header, null);
        // Added before calling super, so this header comes first in the list; the one-row offset
        // in onListItemClick and getMenuFocus depends on it being at position 0.
        getListView().addHeaderView(view);

        super.addHeaderView();

        // The header field may still be null after the parent's call, so it is checked before the
        // colours are set.
        if (header != null)
        {
            header.setBackgroundColor(0xFF393D40);

            // override the album header theme
            if (header instanceof SongListHeaderView<?>)
            {
                SongListHeaderView<?> slhv = (SongListHeaderView<?>)header;
                slhv.setFirstLineColor(0xFFFFFFFF);
                slhv.getOfflineIndicator().setTheme(OfflineIndicatorView.Theme.DARK);
            }
        }
    }

    @Override
    protected void createAdapter()
    {
        // Created with no model, so the list starts empty until a model is set on the adapter.
        adapter = new NowPlayingSongListAdapter(this, null);
        getListView().setAdapter(adapter);
    }

    @Override
    protected boolean showNowPlayingIndicator()
    {
        return false;
    }

    private final class NowPlayingSongListAdapter extends SongListAdapter
    {
        public NowPlayingSongListAdapter(Context context, ListModel<Song> model)
        {
            super(context, model);
        }

        @Override
        protected View newView(int position, ViewGroup parent)
        {
            // Every row uses the same view class whatever its position.
            return new NowPlayingSongView(NowPlayingDetailActivity.this);
        }

        protected void bindView(Song s, int position, View view)
        {
            ((NowPlayingSongView)view).setIndex(position + 1);

            super.bindView(s, position, view);
        }
    }
}
