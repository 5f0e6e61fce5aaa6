/*
 * Shows the artists in the signed-in user's collection and serves either as a normal browser or as
 * a picker for home-screen shortcuts. onCreate chooses the mode from the launch intent and
 * registers a media mount/eject receiver. loadModel attaches the collection's artist list to the
 * adapter on first use and reloads it on later calls. onModelLoaded records that data arrived and
 * fills in the empty view. onModelSelected either returns an artist radio shortcut at once or
 * opens the album list, whose shortcut result onActivityResult passes back to the caller.
 */
package com.cyvonix.android.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvonix.android.RdioExceptionHandler;
import com.cyvonix.android.ui.views.ArtistItemView;
import com.cyvonix.common.data.Artist;
import com.cyvonix.common.data.ListModel;
import com.cyvonix.common.data.Model;
import com.cyvonix.common.local.SettingsStore;
import com.cyvonix.common.net.Session;
import com.cyvonix.common.utils.Log;

public class ArtistListActivity extends BaseListActivity<Artist>
{
    private static final String TAG = "ArtistListActivity";
    /**
     * Request code for the album picker started in shortcut mode 2, so onActivityResult can tell
     * its result apart from REQUEST_GENERIC ones.
     */
    private static final int REQUEST_ALBUM_SHORTCUT = 100;
    /**
     * Registered at the end of onCreate and unregistered in onDestroy, so the two calls stay
     * paired for the activity's lifetime.
     */
    private BroadcastReceiver     mediaMountReceiver;

    // 0: normal list, 1: choosing an artist radio shortcut, 2: choosing an album shortcut
    private int mShortcutMode=0;

    /**
     * Becomes true on the first onModelLoaded; loadModel uses it to choose between attaching the
     * model and reloading it, and onSessionError uses it to decide whether to invalidate the
     * collection.
     */
    private boolean modelLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Registers this activity for session callbacks such as onSessionError and
        // onSessionConnecting.
        Session.getInstance().addListener(this);
        super.onCreate(savedInstanceState);

        Intent launchIntent=getIntent();

        // Only a shortcut-creation launch can set a shortcut mode; every other launch keeps mode 0
        // and gets the context menu, so the shortcut picker never has one.
        if(launchIntent!=null && launchIntent.getAction()!=null && launchIntent.getAction().equals(Intent.ACTION_CREATE_SHORTCUT))
        {
            ComponentName component=launchIntent.getComponent();

            // A shortcut can be created without the app having logged in, so the stored
            // credentials are used to start a session here.
            if(!Session.getInstance().isLoggedIn())
            {
                Log.info(TAG, "Not logged in, logging in now...");
                String email=SettingsStore.getUserName();
                String password=SettingsStore.getPassword();
                Session.getInstance().logIn(email, password);
            }

            // The mode depends on the short class name of the launching component; any other name
            // leaves mode 0 even for a shortcut-creation launch.
            if(component.getShortClassName().equals(".ShortcutChooseArtistRadio"))
            {
                mShortcutMode=1;
            }
            else if(component.getShortClassName().equals(".ShortcutChooseAlbum"))
            {
                mShortcutMode=2;
            }
        } else {
            addContextMenu();
        }

        // On a mount the list reloads normally; on an eject it passes true so the unmounted
        // message is shown even if the storage state has not changed yet.
        mediaMountReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Log.error(TAG, "received: " + intent.getAction());
                if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED) ||
                    intent.getAction().equals(Intent.ACTION_MEDIA_EJECT))
                {
                    Log.error(TAG, "Media action on: " + intent.getDataString());
                    Log.error(TAG, "storage dir: " + android.os.Environment.getExternalStorageDirectory());
                    Log.error(TAG, "eject: " + Intent.ACTION_MEDIA_EJECT);
                    loadModel(intent.getAction().equals(Intent.ACTION_MEDIA_EJECT));
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // Media broadcasts carry a file: URI as their data, and a filter that names no data scheme
        // does not match intents that carry data.
        filter.addDataScheme("file");

        Log.error(TAG, "registering receiver for media mount/eject");
        registerReceiver(mediaMountReceiver, filter);
    }

    @Override
    public void loadModel() { loadModel(false); }

    public void loadModel(boolean fromEject)
    {
        String state = android.os.Environment.getExternalStorageState();
        Log.error(TAG, "state: " + state + ", from eject? " + fromEject);

        // Removed or shared storage, or an eject, hides the spinner, shows the unmounted text in
        // the loading area and hides the list.
        if (android.os.Environment.MEDIA_REMOVED.equals(state) ||
            android.os.Environment.MEDIA_SHARED.equals(state) ||
            fromEject)
        {
          ProgressBar progressBar = (ProgressBar)findViewById(R.id.progress_small);
          TextView loadingText = (TextView)findViewById(R.id.loading_text);
          progressBar.setVisibility(View.GONE);
          loadingText.setText(R.string.filestore_Unmounted);
          findViewById(R.id.loading).setVisibility(View.VISIBLE);
          findViewById(android.R.id.list).setVisibility(View.GONE);
        } else {
          // First load: the adapter starts with a null model, so the collection's artists are
          // attached here. Later calls, for example a remount after an eject when modelLoaded is
          // true, reload the existing model instead.
          if (!modelLoaded || adapter.getModel() == null) {
            /* do this only on the first load */
            adapter.setModel(Session.getInstance().getCurrentUser().getCollection().getArtists());
          } else {
            if (adapter == null || adapter.getModel() == null) {
              Log.error(TAG, "Something went fubar: ", new Exception());
              if (adapter == null) {
                RdioExceptionHandler.sendDebugLog("Adapter is null: " + new Exception());
              } else if (adapter.getModel() == null) {
                RdioExceptionHandler.sendDebugLog("Adapter's model is null: " + new Exception());
              }
            }
            adapter.getModel().load();
          }
        }
    }

    @Override
    protected void createAdapter()
    {
        // The adapter starts with no model; loadModel attaches one later.
        adapter = new ListAdapter(this, null)
        {
            @Override
            public View newView(int position, ViewGroup parent)
            {
                return new ArtistItemView(ArtistListActivity.this);
            }
        };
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

    @Override
    protected boolean shouldCheckSignedIn()
    {
        // True only in shortcut modes 1 and 2, where the login in onCreate may still be pending.
        return mShortcutMode > 0;
    }

    @Override
    protected boolean canShowSubscriptionDialog()
    {
        return false;
    }

    @Override
    protected boolean shouldCheckPlayingElsewhere()
    {
        return false;
    }

    @Override
    public void onSessionConnecting()
    {
        super.onSessionConnecting();
    }

    public void onSessionError(Exception ex)
    {
        super.onSessionError(ex);
        Log.warning(TAG, "Session errored out, resetting & reloading model");
        // The collection is invalidated only while nothing has loaded yet, so a list that is
        // already shown stays as it is after a later session error.
        if (!modelLoaded) {
          Session.getInstance().getCurrentUser().getCollection().invalidate();
          adapter.notifyDataSetChanged();
        }
    }

    public void onModelLoaded(Model model)
    {
        modelLoaded = true;
        super.onModelLoaded(model);

        // An empty result gets a message that depends on whether the session is offline, plus the
        // no-collection icon.
        if (((ListModel<Artist>)model).list.isEmpty())
        {
            TextView tv = (TextView) findViewById(R.id.emptyText);
            if (Session.getInstance().isOffline())
                tv.setText(R.string.collection_emptyOffline);
            else
                tv.setText(R.string.collection_empty);
            ImageView iv = (ImageView) findViewById(R.id.emptyIcon);
            Drawable icn = getResources().getDrawable(R.drawable.icn_nocollection);
            iv.setImageDrawable(icn);
        }

        adapter.notifyDataSetChanged();
    }

    public void onModelSelected(Artist model, int position)
    {
        // Mode 1 builds a launch intent for NowPlayingActivity with autoplay, the artist's key and
        // id, and type "r". It wraps that intent with the artist name and icon as this activity's
        // result, then finishes.
        if(mShortcutMode==1)
        {
            Log.info(TAG, "Making shortcut for: " + model);

            Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
            shortcutIntent.setClassName(getApplicationContext(), NowPlayingActivity.class.getName());
            shortcutIntent.putExtra("autoplay", true);
            shortcutIntent.putExtra("key", model.getKey());
            shortcutIntent.putExtra("id", model.getID());
            shortcutIntent.putExtra("type", "r");

            Intent resultIntent = new Intent();
            resultIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            resultIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, model.getName());

            Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.icn_shortcut);
            resultIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

            setResult(RESULT_OK, resultIntent);
            finish();
        }
        else
        {
            Intent intent = new Intent(this, AlbumListActivity.class);
            intent.putExtra("id", model.getID());

            // Mode 2 opens the album list as a picker; its result comes back under
            // REQUEST_ALBUM_SHORTCUT.
            if (mShortcutMode==2)
            {
                intent.putExtra("shortcutMode", true);
                startActivityForResult(intent, REQUEST_ALBUM_SHORTCUT);
            } 
            else
            {
                startActivityForResult(intent, REQUEST_GENERIC);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The album picker's result, a cancel included, becomes this activity's result.
        if(requestCode==REQUEST_ALBUM_SHORTCUT)
        {
            setResult(resultCode, data);
            finish();
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(mediaMountReceiver);
        super.onDestroy();
    }

    public void viewArtistDetail(Artist artist)
    {
        // ID 62, which the log calls 'various artists', gets no detail view; only a warning is
        // logged.
        if (artist.getID() == 62)
        {
            Log.warning(TAG, "Can't show artist detail for 'various artists'");
        }
        else
        {
            Intent intent = new Intent(this, ArtistDetailView.class);
            intent.putExtra("id", artist.getID());
            intent.putExtra("allAlbums", true);
            startActivityForResult(intent, REQUEST_GENERIC);
        }
    }
}
