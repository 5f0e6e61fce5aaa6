/*
 * Shows the signed-in user's heavy-rotation albums as a two-column grid of artwork buttons inside
 * the dashboard. onCreate builds the header and the mode popup toggle, and registers with the
 * session and the image cache. It then either queues onSessionReady itself or waits for the
 * session callback. onSessionReady clears the grid and requests the album list, and onModelLoaded
 * fills the table from it. Buttons are kept in urlArtworkMap, keyed by image URL, so cache
 * updates, pause and resume can find them, while static fields share one placeholder bitmap across
 * instances.
 */
package com.cyvonix.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.cyvonix.android.RdioExceptionHandler;
import com.cyvonix.android.utils.UIUtils;
import com.cyvonix.common.data.Album;
import com.cyvonix.common.data.ListModel;
import com.cyvonix.common.data.Model;
import com.cyvonix.common.data.SongSourceModel;
import com.cyvonix.common.net.Session;
import com.cyvonix.common.utils.EventQueue;
import com.cyvonix.common.utils.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Acts as its own session, list-model and image-cache listener. Session and cache registrations
 * are undone in onDestroy (the cache one also in onPause), and the model registration is removed
 * by onModelLoaded.
 */
public class HeavyRotationActivity extends Activity implements Session.SessionListener, Model.Listener, ImageCache.Listener {
    private static final String TAG = "HeavyRotationActivity";
    private TableLayout heavyRotation;
    /**
     * Placeholder artwork shared by every instance, so it is decoded only once. The last live
     * instance's onDestroy recycles it and resets it to null, so the next onCreate decodes a fresh one.
     */
    private static BitmapDrawable defaultIcon = null;
    /**
     * Number of live instances, raised in onCreate and lowered in onDestroy. When it returns to
     * zero the shared placeholder is recycled. Both lifecycle callbacks run on the main thread,
     * which is the only place this counter changes.
     */
    private static int instanceCount = 0;
    private ImageCache imageCache;
    private DashboardActivityGroup dashboardGroup;
    /**
     * Maps each artwork URL to the button showing it. It is filled in onModelLoaded and cleared in
     * onSessionReady. A second album with the same URL replaces the first entry, so only the later
     * button is refreshed by onImageCacheUpdated.
     */
    private HashMap<String, ImageButton> urlArtworkMap;
    /**
     * Created on the first toggle click and rebuilt on each later open; it is dismissed on pause
     * and destroy.
     */
    private PopupWindow popupWindow;
    private SearchRequestHandler searchRequestHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RdioExceptionHandler.addActivityToTracelog(getLocalClassName()+" -- created");

        searchRequestHandler = new SearchRequestHandler(this);
        // The dashboard group is handed to each popup view built below; the cast only succeeds
        // when this activity's parent is a DashboardActivityGroup.
        dashboardGroup = (DashboardActivityGroup) getParent();

        // Android requires window features to be requested before setContentView adds content, so
        // this call must stay first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.heavy_rotation);

        ImageView headerIcon = (ImageView) findViewById(R.id.dashboardModeIcon);
        headerIcon.setImageDrawable(getResources().getDrawable(R.drawable.icn_heavyrotation));
        TextView headerLabel = (TextView) findViewById(R.id.dashboardModeLabel);
        headerLabel.setText(R.string.dashboard_HeavyRotation);

        heavyRotation = (TableLayout)findViewById(R.id.heavyRotationTable);
        imageCache = ImageCache.getInstance();
        imageCache.addListener(this);
        urlArtworkMap = new HashMap<String, ImageButton>();

        instanceCount++;
        // Only the instance that finds no placeholder decodes it; later instances reuse the same
        // drawable.
        if( defaultIcon == null ) {
            Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.bkg_album_placeholder);
            defaultIcon = new BitmapDrawable(b);
            defaultIcon.setFilterBitmap(false);
            defaultIcon.setDither(false);
        }

        ImageButton modeToggleButton = (ImageButton) findViewById(R.id.dashboardModeToggle);
        modeToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle closes the popup if it is showing, and otherwise builds a fresh popup
                // view and window.
                if(popupWindow!=null && popupWindow.isShowing()) {
                    Log.info(TAG, "Dismissing dashboard mode popup window");
                    popupWindow.dismiss();
                } else {
                    Log.info(TAG, "Opening dashboard mode popup window");

                    DashboardPopupView dashboardPopup = new DashboardPopupView(HeavyRotationActivity.this, dashboardGroup);
                    popupWindow = new PopupWindow(dashboardPopup, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

                    dashboardPopup.setPopupWindow(popupWindow);
                    popupWindow.setOutsideTouchable(true);
                    popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
                    // Anchored below the toggle and shifted 5 dip upward, converted to pixels for
                    // the screen density.
                    popupWindow.showAsDropDown((ImageView) findViewById(R.id.dashboardModeToggle), 0, UIUtils.dipToPixel(-5f));
                }
            }
        });

        Session session = Session.getInstance();
        session.addListener(this);

        // If the session is not mid-connect, onSessionReady is queued through EventQueue so it
        // runs after onCreate returns. While connecting, the listener registered above is left to
        // report readiness.
        if (!Session.getInstance().isConnecting()) {
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    onSessionReady();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        RdioExceptionHandler.addActivityToTracelog(getLocalClassName()+" -- destroyed");

        // Unregisters from the session and cache singletons so they keep no reference to a
        // destroyed activity.
        Session.getInstance().removeListener(this);
        if(popupWindow!=null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        imageCache.removeListener(this);

        // Frees the shared placeholder once no instance uses it. Nulling it makes the next onCreate decode a new one.
        if( --instanceCount == 0 && defaultIcon != null ) {
            if( defaultIcon.getBitmap() != null ) defaultIcon.getBitmap().recycle();
            defaultIcon = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        RdioExceptionHandler.addActivityToTracelog(getLocalClassName()+" -- paused");
        if(popupWindow!=null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        // Stops cache updates while paused; onResume registers again.
        imageCache.removeListener(this);

        // Puts the shared placeholder into every artwork button, so the buttons hold no album
        // bitmaps while the activity is in the background.
        Iterator<Map.Entry<String, ImageButton>> it = urlArtworkMap.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<String, ImageButton> pairs = it.next();
            ImageButton button = pairs.getValue();
            button.setImageDrawable(defaultIcon);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        RdioExceptionHandler.addActivityToTracelog(getLocalClassName()+" -- resumed");
        imageCache.addListener(this);

        // Re-request the artwork that was cleared on pause
        Iterator<Map.Entry<String, ImageButton>> it = urlArtworkMap.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<String, ImageButton> pairs = it.next();
            String imageUrl = pairs.getKey();
            ImageButton button = pairs.getValue();
            button.setImageDrawable(imageCache.get(imageUrl, defaultIcon, false));
        }
        super.onResume();
    }

    @Override
    public void onSessionConnecting() {
    }

    @Override
    public void onSessionError(Exception e) {
    }

    @Override
    public void onSessionReady() {
        // Loads only when logged in and online; otherwise the grid keeps its current contents.
        // Clearing the table and map first means a repeated ready signal rebuilds the grid instead
        // of appending to it.
        if (Session.getInstance().isLoggedIn() && !Session.getInstance().isOffline()) {
            long userID = Session.getInstance().getCurrentUser().getID();
            heavyRotation.removeAllViews();
            urlArtworkMap.clear();
            // onModelLoaded detaches this listener, so each request fills the grid once.
            ListModel heavyRotationList = Album.heavyRotationForUser(userID, true);
            heavyRotationList.addListener(this);
        }
    }

    @Override
    public void onModelError(Model model) {
    }

    @Override
    public void onModelStartedLoading(Model model) {
        // The spinner stays until onModelLoaded hides it.
        findViewById(R.id.loading).setVisibility(View.VISIBLE);
    }

    @Override
    public void onModelLoaded(Model model) {
        ListModel heavyRotationList = (ListModel) model;
        heavyRotationList.removeListener(this);

        findViewById(R.id.loading).setVisibility(View.GONE);
        TableRow row = null;
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Albums are laid out two per TableRow: even indices start a new row and odd indices
        // attach it.
        for(int i=0;i<heavyRotationList.list.size();i++) {
            final Album thisAlbum = (Album)heavyRotationList.list.elementAt(i);
            final View view = inflater.inflate(R.layout.album_grid_button, null);
            imageCache = ImageCache.getInstance();
            imageCache.addListener(this);

            ImageButton button = (ImageButton)view.findViewById(R.id.albumArtButton);
            TextView album = (TextView)view.findViewById(R.id.albumName);
            TextView artist = (TextView)view.findViewById(R.id.artistName);
            // Artwork is requested at 116 dip square, while the button is laid out at 134 dip
            // square.
            int dimension = UIUtils.dipToPixel(116.0f);
            String url = imageCache.urlForModel(thisAlbum, dimension, dimension);
            urlArtworkMap.put(url, button);

            dimension = UIUtils.dipToPixel(134.0f);
            button.setLayoutParams(new LinearLayout.LayoutParams(dimension, dimension));
            // Shows the cached image if there is one, otherwise the placeholder until
            // onImageCacheUpdated replaces it.
            button.setImageDrawable(imageCache.get(url, defaultIcon, false));

            album.setText(thisAlbum.getName());
            artist.setText(thisAlbum.getArtist());
            // An album that can neither be sampled nor streamed is disabled, has dimmed text and
            // gets no click handlers. onCreateContextMenu applies the same test and builds no menu
            // for it.
            if( !thisAlbum.canSample() && !thisAlbum.canStream() ) {
                button.setEnabled(false);
                artist.setEnabled(false);
                album.setEnabled(false);
                artist.setTextColor(0xff999999);
                album.setTextColor(0xff999999);
            } else {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = SongListActivity.getActivityForModel(v.getContext(), thisAlbum);
                        startActivityForResult(intent, RDIOActivity.REQUEST_GENERIC);
                    }
                });
                long artistId = thisAlbum.getArtistID();
                // The artist name links to the artist page unless the ID is 62, which gets no
                // link.
                if( artistId != 62 ) {
                    artist.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(HeavyRotationActivity.this, ArtistDetailView.class);
                            intent.putExtra("id", artistId);
                            intent.putExtra("allAlbums", true);
                            startActivityForResult(intent, RDIOActivity.REQUEST_GENERIC);
                        }
                    });
                }
            }
            // The album rides in the tag so onCreateContextMenu can build its menu from it.
            button.setTag(thisAlbum);
            registerForContextMenu(button);
            if((i%2)==0) {
                row = new TableRow(this);
                UIUtils.setDIPPadding(row, 0, 10, 0, 10);
                row.addView(view);
                // An odd-sized list leaves its last album alone in a row that no odd index would
                // attach, so it is attached here. With five albums, rows are attached at i=1, at
                // i=3 and, through this branch, at i=4.
                if(i==heavyRotationList.list.size()-1) {
                    heavyRotation.addView(row);
                }
            } else {
                row.addView(view);
                heavyRotation.addView(row);
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        SongSourceModel model;
        try {
            // A tag that is not a SongSourceModel makes the cast throw; the error is logged and no
            // menu is built.
            model = (SongSourceModel) view.getTag();
        } catch (Exception e) {
            Log.error(TAG, "Could not get model from view tag", e);
            return;
        }
        if (model == null || (!model.canSample() && !model.canStream())) return;
        menu.setHeaderTitle(model.getName());
        MenuBuilder.makeMenu(this, menu, view, null, model);
    }

    @Override
    public boolean onSearchRequested() {
        return searchRequestHandler.onSearchRequested();
    }

    @Override
    public void onImageCacheUpdated(String url) {
        // Only URLs this activity placed on a button are handled; other cache updates are ignored.
        if (urlArtworkMap.containsKey(url)) {
            ImageButton button = urlArtworkMap.get(url);
            button.setImageDrawable(imageCache.get(url, defaultIcon));
        }
    }
}
