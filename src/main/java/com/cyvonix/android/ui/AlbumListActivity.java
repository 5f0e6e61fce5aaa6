/*
 * Lists one artist's albums, chosen by the intent's id extra, below a header row. The albums come
 * either from the user's collection or from the artist's full album list. Picking an album
 * normally opens its song list. In shortcut mode it instead returns a launcher shortcut that
 * autoplays the album in the now-playing screen, and then finishes. List positions are shifted
 * down by one before they reach the adapter or the base click handling, because the header holds
 * position 0. When the model loads, its albums are sorted by name and the first one sets the title
 * and header.
 */
package com.cyvonix.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cyvonix.android.ui.views.AlbumItemView;
import com.cyvonix.android.ui.views.ListHeaderView;
import com.cyvonix.common.data.Album;
import com.cyvonix.common.data.Artist;
import com.cyvonix.common.data.ListModel;
import com.cyvonix.common.data.Model;
import com.cyvonix.common.data.SongSourceModel;
import com.cyvonix.common.net.Session;
import com.cyvonix.common.utils.Log;
import com.cyvonix.common.utils.VectorHelper;

public class AlbumListActivity
    extends BaseListActivity<Album>
{
    private static final String TAG = "AlbumListActivity";
    private Artist artist;
    private int artistId;
    private ListHeaderView header;
    private boolean mShortcutMode;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The id extra is read as a long and narrowed to int, so an id outside int range would
        // wrap.
        artistId = (int)intent.getExtras().getLong("id");
        artist = Artist.artistWithID(artistId);

        // Shortcut mode gets no context menu; in every other case the menu is added once here
        // during creation.
        if(intent.hasExtra("shortcutMode") && intent.getBooleanExtra("shortcutMode", false))
        {
            mShortcutMode = true;
        }
        else
        {
            mShortcutMode = false;
            addContextMenu();
        }
    }

    @Override
    protected Object getMenuContext()
    {
        return artist;
    }

    @Override
    protected Object getMenuFocus(int position)
    {
        // Position 0 is the header, so list position 1 maps to model item 0.
        return adapter.getModelItem(position - 1);
    }

    @Override
    protected void addHeaderView()
    {
        header = new ListHeaderView(this);
        header.setText("Collection");
        // The false flag makes the header unselectable, so clicks and menu positions arrive only
        // for album rows.
        getListView().addHeaderView(header, null, false);
    }

    @Override
    public void loadModel()
    {
        // With no logged-in user nothing is loaded and the adapter keeps whatever model it had.
        if(Session.getInstance().isLoggedIn())
        {
            Intent intent = getIntent();
            boolean allAlbums = intent.getExtras().getBoolean("allAlbums");

            if(allAlbums)
            {
                // Artist id 62 always uses the collection's albums, even when all albums were
                // requested.
                if(artistId == 62)
                {
                    // Special case: don't support listing all local songs for the 
                    // various artists artist
                    adapter.setModel(Session.getInstance().getCurrentUser().getCollection().getAlbums(artistId));
                }
                else
                {
                    adapter.setModel(Album.albumsForArtist(artistId));                    
                }
            }
            else
            {
                // Without the allAlbums extra, only the albums in the current user's collection
                // are listed.
                adapter.setModel(Session.getInstance().getCurrentUser().getCollection().getAlbums(artistId));
            }
        }
    }

    @Override
    protected void createAdapter()
    {
        adapter = new ListAdapter(this, null) {
            @Override
            public View newView(int position, ViewGroup parent) {
                return new AlbumItemView(AlbumListActivity.this);
            }
        };
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // The position is moved down by one for the header before the base class handles it; for
        // example a tap on list position 3 reaches the base as 2.
        super.onListItemClick(l, v, position - 1, id);
    }

    public void onModelSelected(Album album, int position)
    {
        Log.info("AlbumListActivity","Click on " + album.getName());

        if(mShortcutMode)
        {
            Log.info("AlbumListActivity", "Making shortcut for: " + album);
            /*
             * Create intent to be launched
             */
            Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
            
            // Set the CLASS AND PACKAGE for this app
            shortcutIntent.setClassName(this.getApplicationContext(), NowPlayingActivity.class.getName());
            // The shortcut carries autoplay plus the album's key, id and type as extras for the
            // now-playing screen.
            shortcutIntent.putExtra("autoplay", true);
            shortcutIntent.putExtra("key", album.getKey());
            shortcutIntent.putExtra("id", album.getID());
            shortcutIntent.putExtra("type", album.getType());

            /* 
             * Create intent to return to launcher
            */
            Intent resultIntent = new Intent();
            resultIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            resultIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, album.getName());
            Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.icn_shortcut);
            resultIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

            // The shortcut goes back to the caller as this activity's result, and then the
            // activity closes.
            setResult(RESULT_OK, resultIntent);

            finish();
        }
        else
        {
            Intent intent = SongListActivity.getActivityForModel(this, album);
            startActivityForResult(intent, RDIOActivity.REQUEST_GENERIC);
        }
    }

    @Override
    public void onModelLoaded(Model model)
    {
        ListModel list = (ListModel)model;
        // The list is replaced by the result of sorting by name, so the title and header come from
        // the alphabetically first album.
        list.list = VectorHelper.sort(list.list, SongSourceModel.NAME_COMPARATOR);

        // An empty list leaves the title and the header's "Collection" text unchanged.
        if(list.list.size() > 0)
        {
            Album album = (Album)list.list.elementAt(0);
            setTitle("Albums by " + album.getArtist());

            // For type "al" the header keeps "Collection" and adds " - " and the artist; any other
            // type shows only the artist name.
            if("al".equals(album.getType()))
                header.setText("Collection", " - " + album.getArtist());
            else
                header.setText(album.getArtist());
        }
    }

    public void onSessionReady()
    {
        super.onSessionReady();
        // Once the session is ready this screen closes after the base class has handled the event.
        finish();
    }
}
