/*
 * Builds an artist page from three asynchronous loads: the artist record, its album list and its
 * top songs. The activity listens to the artist. When the artist loads, loadArtist sets the title,
 * subscribes to the album list and asks the server for top tracks. The album and song results then
 * fill their tables a few rows at a time. albumIndex and songIndex record where each batch
 * stopped, so the more buttons resume from there. The loading view hides only after both tables
 * have had their first fill. A radio button loads artist radio, plays it and opens the now-playing
 * screen.
 */
package com.cyvonix.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonix.android.ui.views.AlbumItemView;
import com.cyvonix.android.ui.views.SongItemView;
import com.cyvonix.android.utils.UIUtils;
import com.cyvonix.common.data.Album;
import com.cyvonix.common.data.Artist;
import com.cyvonix.common.data.ListModel;
import com.cyvonix.common.data.Model;
import com.cyvonix.common.data.Radio;
import com.cyvonix.common.data.Song;
import com.cyvonix.common.data.SongList;
import com.cyvonix.common.net.Server;
import com.cyvonix.common.player.RDIOPlayer;
import com.cyvonix.common.utils.Log;
import com.sun.me.web.request.Response;

import rdio.org.json.me.JSONArray;

public class ArtistDetailView
    extends RDIOActivity
    implements Model.Listener
{
    private static final String TAG = "ArtistDetailView";

    private Artist thisArtist;
    private SongList songs;
    private ListModel albums;
    private View loadingView;
    private boolean songsLoaded;
    private boolean albumsLoaded;

    private int albumIndex = 0;
    private int songIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        setContentView(R.layout.artist_detail);
        super.onCreate(savedInstanceState);
        
        NowPlayingActivityAdapter.adapt(this);
        
        loadingView = findViewById(R.id.loading);
        // The loading view stays up until hideLoadingIfDone sees both the albums and the songs
        // placed.
        showLoadingView(true);
        
        Intent intent = getIntent();

        final int artistId = (int)intent.getExtras().getLong("id");

        songsLoaded = false;
        albumsLoaded = false;

        thisArtist = Artist.artistWithID(artistId);
        // The listener is registered before the request, so even a fast load reaches
        // onModelLoaded; onDestroy removes it.
        thisArtist.addListener(this);
        Server.getInstance().getArtist(artistId, thisArtist);

        final Button radio = (Button)findViewById(R.id.playRadio);
        radio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Radio artistRadio = Radio.artistRadio(artistId, true);
                // The button is disabled and relabelled while the radio loads, so repeated taps
                // cannot start several loads.
                radio.setEnabled(false);
                radio.setText(R.string.loading);
                artistRadio.addListener(new Model.Listener() {

                    public void onModelStartedLoading(Model model)
                    {}

                    public void onModelLoaded(Model model)
                    {
                        radio.setEnabled(true);
                        radio.setText(R.string.artistDetail_playArtistRadio);
                        RDIOPlayer.getPlayer().play((Radio)model, 0);

                        Intent intent = new Intent(ArtistDetailView.this, NowPlayingActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivityForResult(intent, RDIOActivity.REQUEST_NOWPLAYING);
                    }

                    public void onModelError(Model model)
                    {
                        // After an error the button stays disabled, so radio cannot be retried
                        // from this screen.
                        radio.setEnabled(false);
                        Toast.makeText(ArtistDetailView.this,
                                R.string.artistDetail_radioFail,
                                Toast.LENGTH_LONG).show();
                    }
                    
                });
                
            }

        });
    }

    private void showLoadingView(boolean visible)
    {
        if(loadingView != null)
            loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroy()
    {
        thisArtist.removeListener(this);
        // albums is set only once the artist has loaded, so it can still be null when the activity
        // is destroyed early.
        if (albums != null)
            albums.removeListener(this);
        super.onDestroy();
    }

    public void onModelStartedLoading(Model model)
    {
        showLoadingView(true);
    }

    public void onModelLoaded(Model model)
    {
        // The artist and its album list report through this one listener, and the model's type
        // decides which part of the page to fill.
        if(model instanceof Artist)
        {
            Artist artist = (Artist)model;
            loadArtist(artist);
        }
        else if(model instanceof ListModel)
        {
            ListModel listModel = (ListModel) model;
            loadAlbums(listModel);
        }
    }

    private void loadArtist(Artist artist)
    {
        View scrollView = findViewById(R.id.scrollview);
        scrollView.setVisibility(View.VISIBLE);

        // Set the name of the artist
        TextView header = (TextView) findViewById(R.id.detailTitle);
        // The name is HTML-escaped so markup characters show literally; for example "A&B" becomes
        // "A&amp;B" before fromHtml.
        String headerString = String.format("<b>%s -</b> %s",
                getResources().getText(R.string.artist),
                TextUtils.htmlEncode(artist.getName()));
        header.setText(Html.fromHtml(headerString));

        // Add listener for the album list, which will load the contents and populate the view
        albums = Album.albumsForArtist(artist.getID());
        albums.addListener(this);

        // create an empty SongList and load the tracks into that through the
        // ServerCallback implementation and parsing code
        songs = new SongList();
        Server.getInstance().getTopSongsForArtist(artist.getID(), new Server.ServerCallback() {

            @Override
            public void serverResponse(Response response)
            {
                // A parse failure is only logged, and loadSongs still runs with whatever the fresh
                // list holds, so the song table and loading state are updated in every case.
                songs = new SongList();
                try
                {
                    JSONArray list = response.getResult().getAsArray("tracks");
                    songs.buildModelFromJSONArray(list);
                }
                catch (Exception e)
                {
                    Log.error(TAG, "exception in parsing response: "+e);
                }
                loadSongs(songs);
            }
        });

        // The radio button is revealed only for artists that report having radio.
        if(artist.getHasRadio())
        {
            Button radio = (Button)findViewById(R.id.playRadio);
            radio.setVisibility(View.VISIBLE);
        }
    }
    
    private View getNewDividerView()
    {
        View divider = new View(this);
        divider.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, 1));
        divider.setBackgroundColor(0xDDDDDDDD);
        return divider;
    }
    
    private void addEmptyView(int emptyViewId, TableLayout table)
    {
        TextView emptyView = new TextView(this);
        emptyView.setText(getResources().getString(emptyViewId));
        emptyView.setTextSize(16f);
        emptyView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        UIUtils.setDIPPadding(emptyView, 0, 10, 0, 10);

        // Inserting at childCount - 1 keeps whatever child is last in the table at the end, so new
        // rows go above it.
        table.addView(emptyView, table.getChildCount() - 1);
        table.addView(getNewDividerView(), table.getChildCount() - 1);            
    }

    private boolean populateAlbumTable(ListModel model, long itemCountLimit)
    {
        boolean moreAlbums = false;

        TableLayout table = (TableLayout)findViewById(R.id.popularAlbumsTable);

        if (model.list.isEmpty())
        {
            addEmptyView(R.string.artist_detail_no_albums, table);
        }
        else
        {
            int nLoaded = 0;
            // Starts from albumIndex and stops after itemCountLimit playable albums or at the end
            // of the list. For example, with albumIndex 0, a limit of 5 and one unplayable album
            // among the first six, five rows are added and albumIndex ends at 6.
            for (int i = albumIndex; i < model.list.size() && nLoaded < itemCountLimit; i++)
            {
                Album a = (Album) model.list.elementAt(i);
                if(a.canSample() || a.canStream())
                {
                    AlbumItemView itemView = new AlbumItemView(this);
                    itemView.setModel(a);

                    final Album album = a;
                    itemView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            Intent intent = SongListActivity.getActivityForModel(
                                    ArtistDetailView.this, album);
                            startActivityForResult(intent, RDIOActivity.REQUEST_GENERIC);
                        }
                    });

                    ArtistDetailView.addViewToTable(itemView, 0, table);
                    View divider = getNewDividerView();
                    table.addView(divider, table.getChildCount() - 1);
                    nLoaded += 1;
                }
                // Advanced for every album visited, shown or skipped, so the next batch resumes
                // after the last one examined.
                albumIndex = i + 1;                
            }
            // More remain while the index is short of the list size, even if every remaining album
            // is unplayable; the next click then adds nothing and returns false.
            moreAlbums = albumIndex != model.list.size();
        }
        return moreAlbums;
    }

    private boolean populateSongTable(ListModel model, long itemCountLimit)
    {
        boolean moreSongs = false;

        TableLayout table = (TableLayout)findViewById(R.id.popularSongsTable);

        if (model.list.isEmpty())
        {
            addEmptyView(R.string.artist_detail_no_songs, table);

        }
        else
        {
            int nLoaded = 0;
            // Uses the same paging as the album table, driven by songIndex; songs that can neither
            // sample nor stream are skipped but still advance the index.
            for (int i = songIndex; i < model.list.size() && nLoaded < itemCountLimit; i++)
            {
                final Song s = (Song) model.list.elementAt(i);
                if(s.canSample() || s.canStream())
                {
                    SongItemView itemView = new SongItemView(this);
                    itemView.setModel(s);

                    itemView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // Plays the tapped song and then brings the now-playing screen
                            // forward; FLAG_ACTIVITY_CLEAR_TOP closes any activities above an
                            // existing instance of it.
                            RDIOPlayer.getPlayer().play(s, 0);

                            Intent intent = new Intent(ArtistDetailView.this, NowPlayingActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivityForResult(intent, RDIOActivity.REQUEST_NOWPLAYING);
                        }
                    });

                    ArtistDetailView.addViewToTable(itemView, 0, table);
                    View divider = getNewDividerView();
                    table.addView(divider, table.getChildCount() - 1);
                    nLoaded += 1;
                }
                songIndex = i + 1;
            }
            moreSongs = songIndex != model.list.size();
        }
        return moreSongs;
    }

    /**
     * Shared row setup for both tables; callers here pass a top padding of 0.
     */
    private static void addViewToTable(RelativeLayout view, int top, TableLayout table)
    {
        view.setFocusable(true);
        view.setClickable(true);
        view.setBackgroundResource(R.drawable.list_selector_background);
        UIUtils.setDIPPadding(view, 20, top, 20, 0);
        view.setGravity(Gravity.CENTER_VERTICAL);
        table.addView(view, table.getChildCount() - 1);
    }

    /**
     * Errors from the artist or the album list are ignored, so the loading view stays visible if
     * either of them fails.
     */
    @Override
    public void onModelError(Model model)
    {
    }

    private void setSongsLoaded()
    {
        songsLoaded = true;
        hideLoadingIfDone();
    }

    private void setAlbumsLoaded()
    {
        albumsLoaded = true;
        hideLoadingIfDone();
    }

    private void hideLoadingIfDone()
    {
        // Each flag is set only after its table's first batch, so the loading view hides once both
        // batches are done, in either order.
        if (albumsLoaded && songsLoaded)
        {
            showLoadingView(false);
        }
    }

    private void loadAlbums(final ListModel model)
    {
        // The first album batch shows five rows, and each later click adds five more.
        boolean moreResults = populateAlbumTable(model, 5);
        final Button moreAlbums = (Button)findViewById(R.id.moreAlbumsButton);
        if (!moreResults)
        {
            // When nothing is left the button is only disabled and never gets a listener.
            moreAlbums.setEnabled(false);
        }
        else
        {
            moreAlbums.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    boolean moreResults = populateAlbumTable(model, 5);
                    if (!moreResults)
                    {
                        moreAlbums.setEnabled(false);
                        // Once the list is exhausted the listener is cleared along with disabling,
                        // which drops the closure that holds the model.
                        moreAlbums.setOnClickListener(null);
                    }
                }
            });
        }
        setAlbumsLoaded();
    }

    private void loadSongs(final ListModel model)
    {
        // Songs start with three rows, but each click on the more button adds five.
        boolean moreResults = populateSongTable(model, 3);
        final Button moreSongs = (Button)findViewById(R.id.moreSongsButton);
        if (!moreResults)
        {
            moreSongs.setEnabled(false);
        }
        else
        {
            moreSongs.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    boolean moreResults = populateSongTable(model, 5);
                    if (!moreResults)
                    {
                        moreSongs.setEnabled(false);
                        moreSongs.setOnClickListener(null);
                    }
                }
            });
        }
        setSongsLoaded();
    }
}
