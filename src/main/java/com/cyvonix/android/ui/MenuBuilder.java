/*
 * Builds the long-press context menu for list rows from the clicked item (focus) and the list it
 * sits in (context), adding one item per MenuCommand that applies. Each command is created by a
 * MenuCommand factory, added in order through addMenuItem, and run on click, with a
 * CompleteHandler that reacts by reloading models, starting activities or opening dialogs. Most
 * commands hide while the session is offline. The add-to-playlist flow keeps the chosen playlist
 * in a static field, so the same default is offered the next time the menu is built in this
 * process.
 */
package com.cyvonix.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonix.common.data.Album;
import com.cyvonix.common.data.Artist;
import com.cyvonix.common.data.LibraryCollection;
import com.cyvonix.common.data.Playlist;
import com.cyvonix.common.data.Song;
import com.cyvonix.common.data.SongSourceModel;
import com.cyvonix.common.data.User;
import com.cyvonix.common.net.Server;
import com.cyvonix.common.net.Session;
import com.cyvonix.common.ui.MenuCommand;
import com.cyvonix.common.utils.Log;
import com.sun.me.web.request.Response;

import java.util.ArrayList;
import java.util.List;

public class MenuBuilder
{
    private final static String TAG = "MenuBuilder";
    /**
     * Last playlist the user picked or was defaulted to in the add-to-playlist dialog; static, so
     * it is shared by every menu and survives between menus, and the Add button reads it at click
     * time.
     */
    private static Playlist lastSelectedPlaylist = null;

    /**
     * Adds nothing for a null command, so callers may pass factory results straight in. The value
     * i is used as the item's order, so items show in the order they were added; group and id are
     * both Menu.NONE because the click listener, not the id, identifies the item.
     */
    private static void addMenuItem(final Context activity, ContextMenu menu, int i, final MenuCommand command)
    {
        if (command == null)
        {
            return;
        }
        MenuItem item = menu.add(Menu.NONE, Menu.NONE, i, command.getTitle());
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // The command runs first, so its completion message can reflect the run; an empty
                // or null message shows no toast.
                command.run();
                final String msg = command.getCompleteMessage();
                if (msg != null && !"".equals(msg))
                {
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                }
                // Returning true marks the click as handled so the menu does not pass it on.
                return true;
            }
        });
    }

    /**
     * Passes -1 as the row position, so the show-album item is never added and a song in a
     * playlist gets add-to-playlist instead of remove-from-playlist, since both position checks
     * need a value of 0 or more.
     */
    public static void makeMenu(final Context activity, ContextMenu menu, View v, final Object context, final Object focus)
    {
        makeMenu(activity, menu, v, context, focus, -1);
    }

    /**
     * The local i counts items as they are added and gives each its menu order; for example an
     * artist row in an ArtistListActivity gets play-radio at 0 and view-detail at 1 before any
     * collection items.
     */
    public static void makeMenu(final Context activity, ContextMenu menu, View v, final Object context, final Object focus, int contextPosition)
    {
        int i = 0;
        if (focus instanceof Artist)
        {
            MenuCommand command = MenuCommand.getPlayArtistRadio((Artist) focus, new MenuCommand.CompleteHandler() {
                public void onBeforeRun(){}
                public void onComplete(Object obj) {
                    // The handler's result is a Boolean telling whether the radio loaded; a false
                    // result in a list activity opens the activity's managed dialog 51.
                    boolean loaded = (Boolean) obj;
                    if (!loaded && activity instanceof BaseListActivity)
                    {
                        ((Activity) activity).showDialog(51);
                    }
                }
            });
            addMenuItem(activity, menu, i++, command);

            // The detail item is offered only where the activity can show it, because onComplete
            // casts the activity to ArtistListActivity.
            if (activity instanceof ArtistListActivity)
            {
                command = MenuCommand.getViewArtistDetail((Artist) focus, new MenuCommand.CompleteHandler() {
                    public void onBeforeRun(){}
                    public void onComplete(Object obj) {
                        Artist c = (Artist) obj;
                        ((ArtistListActivity) activity).viewArtistDetail(c);
                    }
                });
                addMenuItem(activity, menu, i++, command);
            }
        }

        // Passed a null handler, so nothing on screen is refreshed when this command finishes.
        MenuCommand command = MenuCommand.getOfflineCollectionAddRemoveItem(context, focus, null);
        if (command != null)
        {
            addMenuItem(activity, menu, i++, command);
        }

        command = MenuCommand.getCompleteAlbumItem(context, focus, new MenuCommand.CompleteHandler() {
            // Registers a collection listener just before the command runs, so the refresh happens
            // when the library collection later reports the change, not when the command returns;
            // with no current user no listener is added.
            public void onBeforeRun() {
                // Register a listener to refresh the list view
                User user = Session.getInstance().getCurrentUser();
                if (user != null)
                {
                    final LibraryCollection collection = user.getCollection();
                    collection.addListener(new LibraryCollection.Listener() {
                        public void onLibraryCollectionReady() {}
                        public void onSourcesChanged(String action, long[] sources) {}
                        public void onLibraryCollectionChanged(boolean isOffline, String action, long[] sources) {
                            if (activity instanceof BaseListActivity)
                            {
                                // The focus model is reloaded before the list model so the list
                                // rebuilds from fresh data.
                                if (focus instanceof SongSourceModel)
                                {
                                    Log.warning(TAG, "forcing reload of focus model");
                                    ((SongSourceModel)focus).load();
                                }

                                ((BaseListActivity) activity).loadModel();

                                // We're done with this listener so unregister it
                                collection.removeListener(this);
                            }
                        }
                    });
                }
            }
            public void onComplete(Object obj) {}
        });
        if (command != null)
        {
            addMenuItem(activity, menu, i++, command);
        }

        command = MenuCommand.getCollectionAddRemoveItem(context, focus, new MenuCommand.CompleteHandler() {
            // Same deferred refresh as the complete-album item, but it reloads both focus and
            // context models when they are SongSourceModel, and it does not call loadModel on the
            // activity.
            public void onBeforeRun() {
                // Register a listener to refresh the list view
                User user = Session.getInstance().getCurrentUser();
                if (user != null)
                {
                    final LibraryCollection collection = user.getCollection();
                    collection.addListener(new LibraryCollection.Listener() {
                        public void onLibraryCollectionReady() {}
                        public void onSourcesChanged(String action, long[] sources) {}
                        public void onLibraryCollectionChanged(boolean isOffline, String action, long[] sources) {
                            if (activity instanceof BaseListActivity)
                            {
                                if (focus instanceof SongSourceModel)
                                {
                                    Log.warning(TAG, "forcing reload of focus model");
                                    ((SongSourceModel)focus).load();
                                }
                                if (context instanceof SongSourceModel)
                                {
                                    Log.warning(TAG, "forcing reload of context model");
                                    ((SongSourceModel)context).load();
                                }

                                // We're done with this listener so unregister it
                                collection.removeListener(this);
                            }
                        }
                    });
                }
            }
            public void onComplete(Object obj) {}
        });
        if (command != null)
        {
            addMenuItem(activity, menu, i++, command);
        }

        // Delete, subscribe and unsubscribe are offered only online; each factory may return null
        // when its action does not fit this playlist, and only non-null commands are added.
        if (focus instanceof Playlist && !Session.getInstance().isOffline())
        {
            command = MenuCommand.getDeletePlaylist((Playlist) focus, null);
            if (command != null)
            {
                addMenuItem(activity, menu, i++, command);
            }

            command = MenuCommand.getSubscribePlaylist((Playlist) focus, null);
            if (command != null)
            {
                addMenuItem(activity, menu, i++, command);
            }
            command = MenuCommand.getUnsubscribePlaylist((Playlist) focus, null);
            if (command != null)
            {
                addMenuItem(activity, menu, i++, command);
            }
        }

        // Add the show album from song menu command before the part that's specific to playlists
        if (context instanceof Playlist && focus instanceof Song && !Session.getInstance().isOffline() && ((Playlist) context).getSongs().list.contains(focus) && contextPosition >= 0)
        {
            // Adjust position to avoid header view
            final int contextPositionAdjusted = contextPosition - 1;
            // The result is an album id as a Long, or null when no album was found, in which case
            // nothing is opened; otherwise a SongListActivity is started for the album built from
            // that id.
            command = MenuCommand.getShowAlbumFromSong((Song) focus, new MenuCommand.CompleteHandler() {
                public void onBeforeRun(){}
                public void onComplete(Object obj) {
                    if (obj != null)
                    {
                        long albumId = (Long) obj;
                        Album album = Album.albumWithID(albumId);
                        Intent intent = SongListActivity.getActivityForModel(activity, album);
                        activity.startActivity(intent);
                    }
                }
            });
            addMenuItem(activity, menu, i++, command);
        }

        if (focus instanceof Song && !Session.getInstance().isOffline() && activity instanceof BaseListActivity)
        {
            // Removing needs a playlist that contains the song, a real row position and an
            // editable playlist; any song that fails one of these checks falls through to
            // add-to-playlist.
            if (context instanceof Playlist && ((Playlist) context).getSongs().list.contains(focus) && contextPosition >= 0 && ((Playlist) context).isEditable())
            {
                // Adjust position to avoid header view
                final int contextPositionAdjusted = contextPosition - 1;
                command = MenuCommand.getRemoveFromPlaylist((Playlist) context, contextPositionAdjusted, new MenuCommand.CompleteHandler()
                {
                    public void onBeforeRun() {}
                    public void onComplete(Object obj)
                    {
                        // The result is a success flag; only a successful removal reloads the
                        // playlist so the list shows the change.
                        boolean success = (Boolean) obj;
                        if (success)
                        {
                            ((Playlist) context).load();
                        }
                    }
                });
                addMenuItem(activity, menu, i++, command);
            }
            else
            {
                command = MenuCommand.getAddToPlaylist((Song) focus, new MenuCommand.CompleteHandler() {
                    // Add-to-playlist dialog, created on the first onComplete of this handler and
                    // reused by later calls on it.
                    private Dialog dialog;
                    // True once the user has picked a playlist or started creating one; while it
                    // is true, onComplete leaves lastSelectedPlaylist as the user set it instead
                    // of applying the default.
                    private boolean selectionChanged;

                    public void onBeforeRun() {}

                    // Opens a second dialog over the add dialog to make a new playlist that
                    // already holds the focused song; it sets selectionChanged first so a later
                    // onComplete does not overwrite the user's choice.
                    private void createNewPlaylist()
                    {
                        selectionChanged = true;
                        final Dialog createDialog = new Dialog(activity);
                        createDialog.setTitle(activity.getText(R.string.createPlaylist_Title));
                        createDialog.setContentView(R.layout.create_playlist);

                        // set up cancel and create buttons
                        final Button cancelButton = (Button) createDialog.findViewById(R.id.playlistCancel);
                        final Button createButton = (Button) createDialog.findViewById(R.id.playlistCreate);

                        cancelButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                createDialog.dismiss();
                                // Cancel closes both dialogs because the user gave up on adding
                                // the song.
                                dialog.dismiss();
                            }
                        });
                        createButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                createDialog.dismiss();
                                TextView nameView = (TextView) createDialog.findViewById(R.id.name);
                                CharSequence nameSeq = nameView.getText();
                                TextView descriptionView = (TextView) createDialog.findViewById(R.id.description);
                                CharSequence descriptionSeq = descriptionView.getText();
                                // The name and description fields are read after dismiss, which
                                // only hides the dialog, so its views still hold the typed text.
                                Server.getInstance().createPlaylist(nameSeq.toString(), descriptionSeq.toString(), (Song) focus, new Server.ServerCallback()
                                {
                                    @Override
                                    public void serverResponse(Response response)
                                    {
                                        // Only HTTP 200 counts as success; any other code shows
                                        // the add-to-playlist error text.
                                        if (response.getCode() == 200)
                                        {
                                            Toast.makeText(activity, "Created playlist with song successfully", Toast.LENGTH_LONG).show();
                                        }
                                        else
                                        {
                                            Toast.makeText(activity, activity.getResources().getString(R.string.addToPlaylist_Error), Toast.LENGTH_LONG).show();
                                        }
                                        // The add dialog is closed only after the server answers,
                                        // whatever the outcome.
                                        dialog.dismiss();
                                    }
                                });
                            }
                        });
                        createDialog.show();
                        ((BaseListActivity) activity).trackDialog(54, createDialog);
                    }

                    // Shows the current selection's name in the add dialog; it needs both the
                    // dialog and lastSelectedPlaylist to be non-null, which onComplete checks
                    // before calling it.
                    private void updateSelectedPlaylist()
                    {
                        TextView tv = (TextView) dialog.findViewById(R.id.playlistName);
                        tv.setText(lastSelectedPlaylist.getName());
                    }

                    @SuppressWarnings("unchecked")
                    public void onComplete(Object obj) {
                        // The result is the user's playlists split into owned and collaborations;
                        // null means loading failed and no dialog is shown.
                        Playlist.PlaylistList playlists = (Playlist.PlaylistList) obj;
                        if (playlists == null)
                        {
                            Toast.makeText(activity, "Failed to load playlists", Toast.LENGTH_LONG).show();
                            return;
                        }

                        if (dialog == null)
                        {
                            Log.error(TAG, "creating new add-to-playlist-dialog");
                            dialog = new Dialog(activity);
                            dialog.setTitle(activity.getText(R.string.addToPlaylist_Title));
                            dialog.setContentView(R.layout.add_to_playlist);
                            selectionChanged = false;
                            ((BaseListActivity) activity).trackDialog(55, dialog);
                        }

                        if (!selectionChanged)
                        {
                            Log.error(TAG, "last selected playlist: " + lastSelectedPlaylist);
                            // Default order is the first owned playlist, then the first
                            // collaboration; with none at all the create dialog opens instead and
                            // no selection exists yet.
                            if (lastSelectedPlaylist == null)
                            {
                                if (!playlists.getOwned().isEmpty())
                                {
                                    lastSelectedPlaylist = (Playlist) playlists.getOwned().firstElement();
                                }
                                else if (!playlists.getCollaborations().isEmpty())
                                {
                                    lastSelectedPlaylist = (Playlist) playlists.getCollaborations().firstElement();
                                }
                                else
                                {
                                    Log.error(TAG, "creating new playlist here");
                                    createNewPlaylist();
                                }
                            }
                            // Reached with a null selection only when the user has no playlists,
                            // so the method returns before the add dialog is shown and only the
                            // create dialog stays open.
                            if (lastSelectedPlaylist == null)
                            {
                                Log.error(TAG, "This should not be null.");
                                return;
                            }
                            Log.error(TAG, "defaulting playlist name to: " + lastSelectedPlaylist.getName());
                            updateSelectedPlaylist();
                        }

                        // Set list of playlists
                        List<CharSequence> list = new ArrayList<CharSequence>();
                        final List<Playlist> playlistList = new ArrayList<Playlist>();
                        for (Object object : playlists.getOwned())
                        {
                            Playlist playlist = (Playlist) object;
                            list.add(playlist.getName());
                            playlistList.add(playlist);
                        }
                        for (Object object : playlists.getCollaborations())
                        {
                            Playlist playlist = (Playlist) object;
                            list.add(playlist.getName());
                            playlistList.add(playlist);
                        }
                        // Always add the option to create a new playlist
                        list.add("[Create new playlist]");
                        final CharSequence[] playlistNames = list.toArray(new CharSequence[list.size()]);

                        ImageButton choosePlaylistButton = (ImageButton) dialog.findViewById(R.id.playlistButton);
                        choosePlaylistButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setTitle(R.string.selectPlaylist_Title);
                                builder.setItems(playlistNames, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface selectPlaylistDialog, int item) {
                                        selectPlaylistDialog.dismiss();
                                        Log.error(TAG, "clicked: " + item + " -- " + playlistNames.length);
                                        // Only the last index means create; every other index is a
                                        // real playlist and becomes the new selection.
                                        if (item == playlistNames.length - 1)
                                        {
                                            Log.error(TAG, "creating new playlist there");
                                            createNewPlaylist();
                                        }
                                        else
                                        {
                                            selectionChanged = true;
                                            lastSelectedPlaylist = playlistList.get(item);
                                            updateSelectedPlaylist();
                                        }
                                    }
                                });
                                AlertDialog selectDialog = builder.create();
                                ((BaseListActivity) activity).trackDialog(56, selectDialog);
                                selectDialog.show();
                            }
                        });

                        final Button cancelButton = (Button) dialog.findViewById(R.id.playlistCancel);
                        final Button addButton = (Button) dialog.findViewById(R.id.playlistAdd);

                        // The listeners are set again on each onComplete, so they always use the
                        // current handler state; the playlist list itself is rebuilt from the
                        // fresh result each time.
                        cancelButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                        addButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                dialog.dismiss();
                                // The target is read from the static selection when Add is
                                // clicked, so it is the last one chosen, even if it was chosen
                                // from an earlier menu.
                                Server.getInstance().addToPlaylist(lastSelectedPlaylist.getID(), (Song) focus, new Server.ServerCallback()
                                {
                                    @Override
                                    public void serverResponse(Response response)
                                    {
                                        if (response.getCode() == 200)
                                        {
                                            Toast.makeText(activity, "Added song to playlist successfully", Toast.LENGTH_LONG).show();
                                        }
                                        else
                                        {
                                            Toast.makeText(activity, activity.getResources().getString(R.string.addToPlaylist_Error), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                        });

                        dialog.show();
                    }
                });
                addMenuItem(activity, menu, i++, command);
            }
        }

        // Added last on every menu; addMenuItem skips it when the factory returns null.
        command = MenuCommand.getRefreshItem(context, focus);
        addMenuItem(activity, menu, i++, command);
    }
}
