package com.cyvonix.common.ui;

import com.cyvonix.common.data.Album;
import com.cyvonix.common.data.Artist;
import com.cyvonix.common.data.LibraryCollection;
import com.cyvonix.common.data.ListModel;
import com.cyvonix.common.data.Model;
import com.cyvonix.common.data.Playlist;
import com.cyvonix.common.data.Radio;
import com.cyvonix.common.data.Song;
import com.cyvonix.common.data.User;
import com.cyvonix.common.i18n.CommonStrings;
import com.cyvonix.common.i18n.KeyValue;
import com.cyvonix.common.local.OfflineStore;
import com.cyvonix.common.net.Server;
import com.cyvonix.common.net.Session;
import com.cyvonix.common.player.RDIOPlayer;
import com.cyvonix.common.utils.ArrayHelper;
import com.cyvonix.common.utils.DiffHelper;
import com.cyvonix.common.utils.Log;
import com.sun.me.web.request.Response;

/**
 * Base for menu actions: the title labels the item and completeMessage describes the result. The
 * static factories return null when an action does not apply, so callers must check for null.
 */
public abstract class MenuCommand
{
    private static final String TAG = "MenuCommand";
    private String title;
    private String completeMessage;
    
    public MenuCommand()
    {
        // Empty strings rather than null for both fields.
        this("", "");
    }
    
    public MenuCommand(String title, String completeMessage)
    {
        this.title = title;
        this.completeMessage = completeMessage;
    }
    
    public abstract void run();
    
    public String getTitle()
    {
        return title;
    }
    
    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getCompleteMessage()
    {
        return completeMessage;
    }
    
    public void setCompleteMessage(String message)
    {
        this.completeMessage = message;
    }
    
    /**
     * onBeforeRun precedes the collection change. The onComplete result depends on the factory: a
     * Boolean, an Artist, the playlist ListModel or null, or a Long album ID.
     */
    public interface CompleteHandler
    {
        public void onBeforeRun();
        public void onComplete(Object result);
    }
    
    public static MenuCommand getRefreshItem(final Object context, final Object focus)
    {
        // Only Model contexts get a Refresh item; anything else yields null.
        return context instanceof Model ? new MenuCommand(CommonStrings.get("Refresh"), null) {
            public void run() {
                ((Model)context).load();
            }
        } : null;
    }
    
    /**
     * Get the add or remove from collection menu command for the given object.
     * @param context the song, album, or playlist to create the menu command for.
     * @param focus if context is not an instance of Song, Album, or Playlist, and focus is, create the menu command for the focused object.
     * @return a new MenuCommand object that adds or removes the object from the collection.
     */
    public static MenuCommand getCollectionAddRemoveItem(final Object context, final Object focus, final CompleteHandler completeHandler)
    {
        MenuCommand result = null;
        
        // Ignore if we're offline, or no user associated with the session.
        Session session = Session.getInstance();
        // No command while offline or without a current user.
        if (session.isOffline())
        {
            return null;
        }
        final User user = session.getCurrentUser();
        if (user == null)
        {
            return null;
        }
        
        // Get the collection for the user
        final LibraryCollection collection = user.getCollection();
        
        long[] keys;
        final boolean shouldAdd;
        final String name;
        
        // If the focused object is a song, add the song to the collection.
        if (focus instanceof Song)
        {
            // A focused song takes precedence over an album context.
            Song song = (Song)focus;
            shouldAdd = !collection.contains(song);
            keys = new long[] { song.getID() };
            name = song.getName();
        }
        else if (context instanceof Album || focus instanceof Album)
        {
            // If the focused object is an album, try to get all the album's songs
            // from the user's collection.  We'll decide if they should be added
            // or removed based on if any of the songs exist in the collection.
            final Album album = context instanceof Album ? (Album)context : (Album)focus;
            name = album.getName();
            try
            {
                keys = collection.getSongIDsInLibraryForAlbum(album);
                // The album is offered for removal if any of its songs are in the library, and
                // removal touches only those songs. Example: 3 of 10 songs present gives "Remove"
                // of those 3; none present gives "Add" of all 10.
                shouldAdd = keys == null || keys.length == 0;
                
                // If we're deciding that the album should be added, get the
                // full song list for the album and use that as the source.
                if (shouldAdd)
                {
                    keys = album.getSongIDs();
                }
            }
            catch (Exception e)
            {
                Log.warning(TAG, "Failed to build menu for album: " + e.toString());
                return null;
            }
        }
        else
        {
            // Otherwise, we can't add/remove from the collection.
            keys = null;
            shouldAdd = false;
            name = null;
        }
        
        // Also covers non-song, non-album objects and albums with no song IDs.
        if (keys == null || keys.length == 0)
        {
            return null;
        }
        final long[] finalKeys = keys;
        
        // Create the title for the menu (ie, Add to Collection), and the
        // complete message, ie, "Song was added to your collection."
        final String title;
        if (shouldAdd)
        {
            title = CommonStrings.get("Add to collection");
        }
        else
        {
            title = CommonStrings.get("Remove from collection");
        }
        final String completeMessage;
        // The "[album]" placeholder also carries a song name here.
        KeyValue aParam[] = new KeyValue[]{new KeyValue("[album]", name)};
        if (shouldAdd)
        {
            completeMessage = CommonStrings.get("[album] was added to your collection.", aParam);
        }
        else
        {
            completeMessage = CommonStrings.get("[album] was removed from your collection.", aParam);
        }
        
        result = new MenuCommand(title, completeMessage)
        {
            public void run()
            {
                if (completeHandler != null)
                {
                    completeHandler.onBeforeRun();                    
                }
                
                // "t" is the key list passed for collection songs; the offline commands use "ot"
                // and "op" instead.
                if (shouldAdd)
                {
                    collection.add("t", finalKeys);
                }
                else
                {
                    collection.remove("t", finalKeys);
                }
                
                if (completeHandler != null)
                {
                    // true means songs were added, false means removed.
                    completeHandler.onComplete(new Boolean(shouldAdd));
                }
            }
        };
        
        return result;
    }
    
    public static MenuCommand getCompleteAlbumItem(Object context, Object focus, CompleteHandler completeHandler)
    {
        Session session = Session.getInstance();
        if (session.isOffline())
        {
            return null;
        }
        final User user = session.getCurrentUser();
        if (user == null)
        {
            return null;
        }
        
        if (focus instanceof Album)
        {
            final LibraryCollection collection = user.getCollection();

            final Album album = (Album) focus; 

            // calculate all the MBIDs that we need to add. Find the difference between the songs from
            // this album, and the MBIDs in the album.

            final long[] albumMBIDs;
            final long[] albumSongIDs;
            try {
                albumMBIDs = collection.getSongIDsInLibraryForAlbum(album);
                albumSongIDs = album.getSongIDs();

                // If all the songs are in the collection, there's nothing to complete.
                if (albumMBIDs.length == albumSongIDs.length) return null;

                // If none of the songs are in the collection, one should just click "Add to Collection"
                if (albumMBIDs.length == 0) return null;
            }
            catch (Exception e)
            {
                Log.warning(TAG, "Failed to build menu for album: " + e.toString());
                return null;
            }
             
            final String name = album.getName();
            final String title = CommonStrings.get("Complete this album"); 
            final String completeMessage;
            KeyValue aParam[] = new KeyValue[] {new KeyValue("[album]", name)};
            completeMessage = CommonStrings.get("[album] was added to your collection.", aParam);

            // Both arrays are sorted in place before diffing.
            ArrayHelper.sort(albumSongIDs);
            ArrayHelper.sort(albumMBIDs);
            
            // Computed once when the menu is built; songs added to the library before run() are
            // still included.
            final long[] finalIDs = DiffHelper.diffArrays(albumMBIDs, albumSongIDs).added;

            return new MenuCommand(title, completeMessage)
            {
                public void run()
                {
                    Log.info(TAG, "Completing the album in collection for " + name);
                    if (completeHandler != null)
                    {
                        completeHandler.onBeforeRun();                    
                    }

                    collection.add("t", finalIDs);
                    if (completeHandler != null)
                    {
                        // Only allow adds
                        completeHandler.onComplete(Boolean.TRUE);
                    }
                }
            };
        }
        return null;
    }

    /* Get the "Save to offline" command. This is different from the above "Add/Remove to collection" because it also handles playlists */
    public static MenuCommand getOfflineCollectionAddRemoveItem(final Object context, final Object focus, final CompleteHandler completeHandler)
    {
        // Ignore if we're offline, or no user associated with the session.
        Session session = Session.getInstance();
        if (session.isOffline())
        {
            return null;
        }
        final User user = session.getCurrentUser();
        if (user == null)
        {
            return null;
        }

        // Playlists take a separate path, keyed on the OfflineStore rather than on library song
        // IDs.
        if (focus instanceof Playlist) { // Using a different command for playlists. 
            return getOfflinePlaylistAddRemoveItem(context, focus, completeHandler);
        }
        
        // Get the collection for the user
        final LibraryCollection collection = user.getCollection();
        
        long[] keys;
        boolean shouldAdd;
        String name;
        
        // If the focused object is a song, add the song to the collection.
        if (focus instanceof Song)
        {
            Song song = (Song)focus;

            // Don't handle the song if we can't sync it.
            if (!song.canSyncOffline())
            {
                Log.warning(TAG, "Song cannot be made offline. " + song.getID());
                return null;
            }

            // Offline state is checked against the "ot" list, not the main library.
            shouldAdd = !collection.contains("ot", song.getID());
            keys = new long[] { song.getID() };
            name = song.getName();
        }
        else if (context instanceof Album || focus instanceof Album)
        {
            // If the focused object is an album, try to get all the album's songs
            // from the user's collection.  We'll decide if they should be added
            // or removed based on if any of the songs exist in the collection.
            final Album album = context instanceof Album ? (Album)context : (Album)focus;

            // Don't handle the album if we can't sync it
            if (!album.canSyncOffline())
            {
                Log.warning(TAG, "Album cannot be made offline. " + album.getID());
                return null;
            }

            name = album.getName();
            try
            {
                // If any of the album's songs in the collection is already offline,
                // the command removes them; otherwise it adds them.
                keys = collection.getSongIDsInLibraryForAlbum(album);
                // One already-offline song flips the whole command to removal. Example: 4 library
                // songs with 1 offline gives "Remove from mobile" for all 4.
                shouldAdd = keys != null && keys.length > 0;
                if (shouldAdd) {
                    for (int i = 0; i< keys.length; i++) {
                        long key = keys[i];
                        boolean alreadySaved = collection.contains("ot", key);
                        if (alreadySaved) {
                            shouldAdd = false;
                            break;
                        }
                    }   
                }

                // With no library songs, the full album is used and adding is forced.
                if (keys == null || keys.length == 0) {
                    // Not a single song from this album is in the collection.
                    // Should anyways add the whole thing.
                    Log.warning(TAG, "No songs in album " + album.getName() + " in collection, adding the whole album to collection & offlining");
                    keys = album.getSongIDs();
                    shouldAdd = true;
                } 
            }
            catch (Exception e)
            {
                Log.warning(TAG, "Failed to build menu for album: " + e.toString());
                return null;
            }
        }
        else
        {
            // Otherwise, we can't add/remove from the collection.
            keys = null;
            shouldAdd = false;
            name = null;
        }

        if (keys == null || keys.length == 0)
        {
            return null;
        }
        final long[] finalKeys = keys;
        // Copied because shouldAdd is reassigned above and the anonymous class needs a final
        // value.
        final boolean finalShouldAdd = shouldAdd;

        // Create the title for the menu (ie, Sync to mobile), and the
        // complete message, ie, "Song was added to your phone."
        final String title;
        if (shouldAdd)
        {
            title = CommonStrings.get("Sync to mobile");
        }
        else
        {
            title = CommonStrings.get("Remove from mobile");
        }

        String effectiveTitle = title;
        // The count is only added when the focus itself is an album. It comes from the album's
        // getLength, not from the number of keys.
        if (shouldAdd && focus instanceof Album) {
            int numSongs = ((Album)focus).getLength();
            String numString = Integer.toString(numSongs); 
            KeyValue aParam[]  = new KeyValue[]{new KeyValue("[num]", numString)};
            String songNumbers = CommonStrings.getPluralized(numSongs,
                CommonStrings.get("[num] song"), CommonStrings.get("[num] songs"), aParam);

            effectiveTitle = effectiveTitle + " (" + songNumbers  + ")";
        }
        final String completeMessage;
        KeyValue aParam[] = new KeyValue[]{new KeyValue("[song]", name)};
        if (shouldAdd)
        {
            completeMessage = CommonStrings.get("[song] was added to your phone.", aParam);
        }
        else
        {
            completeMessage = CommonStrings.get("[song] was removed from your phone.", aParam);
        }

        return new MenuCommand(effectiveTitle, completeMessage)
        {
            public void run()
            {
                // Unlike the collection command, onBeforeRun is not called here.
                if (finalShouldAdd)
                {
                    collection.add("ot", finalKeys);
                }
                else
                {
                    collection.remove("ot", finalKeys);
                }

                if (completeHandler != null) {
                    completeHandler.onComplete(new Boolean(finalShouldAdd));
                }
            }
        };
    }

    private static MenuCommand getOfflinePlaylistAddRemoveItem(final Object context, Object focus, final CompleteHandler completeHandler)
    {
        final User user = Session.getInstance().getCurrentUser();
        if (user == null)
        {
            return null;
        }

        final LibraryCollection collection = user.getCollection();
        final Playlist playlist;

        if (focus instanceof Playlist) {
            playlist = (Playlist)focus;
        } else if (context instanceof Playlist) {
            playlist = (Playlist)context;
        } else {
            return null ;
        }
         
        final long keyToSync  = playlist.getID();
        // Direction depends only on whether the OfflineStore has the playlist.
        final boolean shouldAdd                = !OfflineStore.getInstance().has(playlist);

        String name = playlist.getName();
        int numSongs = playlist.getLength();
        String numString = Integer.toString(numSongs); 
        KeyValue aParam[]  = new KeyValue[]{new KeyValue("[num]", numString)};
        String songNumbers = CommonStrings.getPluralized(numSongs,
            CommonStrings.get("[num] song"), CommonStrings.get("[num] songs"), aParam);

        final String title;
        if (shouldAdd)
        {
            title = CommonStrings.get("Sync to mobile") + "(" + songNumbers  + ")";
        }
        else
        {
            title = CommonStrings.get("Remove from mobile");
        }
        KeyValue aParam1[]  = new KeyValue[]{new KeyValue("[playlist]", name)};
        // name is reused to hold the message key; the playlist name was already captured in
        // aParam1.
        if (shouldAdd)   name = "Will sync [playlist] to phone."; else name = "Removed [playlist] from phone.";
        final String completeMessage = CommonStrings.get(name, aParam1);

        return new MenuCommand(title, completeMessage)
        {
            public void run()
            {
                if (shouldAdd)
                {
                    // "op" holds offline playlist IDs, one key per command.
                    collection.add("op", new long[] {keyToSync});
                }
                else
                {
                    collection.remove("op", new long[] {keyToSync});
                }

                if (completeHandler != null) {
                    completeHandler.onComplete(new Boolean(shouldAdd));
                }
            }
        };

    }
    
    public static MenuCommand getPlayArtistRadio(final Artist artist, final CompleteHandler handler)
    {
        String baseTitle = CommonStrings.get("Play artist radio");
        KeyValue aParam[] = new KeyValue[] {new KeyValue("[artist]", artist.getName())};
        // Built before the ID check, so it is computed even when null is returned.
        String start = CommonStrings.get("Requesting artist radio for ", aParam) + artist.getName();
        // No menu item for artist key 62.
        if (artist.getID() == 62)
        {
            return null;
        }
        return new MenuCommand(baseTitle, start)
        {
            public void run()
            {
                // The radio is created only when the item is run. The listener removes itself on
                // load or error, so the handler fires at most once.
                final Radio artistRadio = Radio.artistRadio(artist.getID(), true);

                artistRadio.addListener(new Model.Listener() {

                    public void onModelError(Model model) {
                        model.removeListener(this);

                        if (handler != null) {
                            handler.onComplete(new Boolean(false));
                        }
                    }


                    public void onModelLoaded(Model model)
                    {
                        // Playback starts at index 0 of the loaded radio.
                        RDIOPlayer.getPlayer().play((Radio)model, 0);
                        model.removeListener(this);

                        if (handler != null) {
                            handler.onComplete(new Boolean(true));
                        }
                    }


                    public void onModelStartedLoading(Model model)
                    {
                        // Called when the load operation happens
                    }
                });
            }
        };
    }

    public static MenuCommand getViewArtistDetail(final Artist artist, final CompleteHandler handler)
    {
        String title = CommonStrings.get("Artist info");
        String description = "";
        if (artist.getID() == 62)
        {
            return null;
        }
        // Does nothing itself; the handler receives the Artist and acts on it.
        return new MenuCommand(title, description)
        {
            public void run()
            {
                if (handler != null)
                {
                    handler.onComplete(artist);
                }
            }
        };
    }
    
    public static MenuCommand getDeletePlaylist(final Playlist playlist, final CompleteHandler handler)
    {
        String title = CommonStrings.get("Delete playlist");
        String description = "";
        // No offline or null-user check: the caller must ensure a current user exists.
        Session s = Session.getInstance();
        final User user = s.getCurrentUser();
        
        // Only allow the user to delete if they are the owner of the playlist!
        if (playlist.getOwnerID() != user.getID()) {
            return null;
        }
        
        final LibraryCollection collection = user.getCollection();
        // Assumes getPlaylists returns a Playlist.PlaylistList.
        final Playlist.PlaylistList playlists = (Playlist.PlaylistList)collection.getPlaylists();
        return new MenuCommand(title, description)
        {
            public void run()
            {
                // The handler is not called after deletion.
                playlists.deletePlaylist(playlist);
            }
        };
    }
    
    
    public static MenuCommand getSubscribePlaylist(final Playlist playlist, final CompleteHandler handler)
    {
        String title = CommonStrings.get("Subscribe to playlist");
        String description = "";
        Session s = Session.getInstance();
        final User user = s.getCurrentUser();
        
        // Only allow the user to subscribe if they are *not* the owner of the playlist!
        if (playlist.getOwnerID() == user.getID()) {
            return null;
        }
        
        final LibraryCollection collection = user.getCollection();
            
        // If the user is already a subscriber, don't allow them to get the Subscribe menu item!
        if (collection.contains(playlist)) {
            return null;
        }
            
        return new MenuCommand(title, description)
        {
            public void run()
            {
                long[] keys = new long[]{playlist.getID()};
                // Added under the playlist's own type key.
                collection.add(playlist.getType(), keys);
            }
        };
    }
    
    public static MenuCommand getUnsubscribePlaylist(final Playlist playlist, final CompleteHandler handler)
    {
        String title = CommonStrings.get("Unsubscribe from playlist");
        String description = "";
        Session s = Session.getInstance();
        final User user = s.getCurrentUser();
        
        // Don't allow owners to unsubscribe from their own playlists
        if (playlist.getOwnerID() == user.getID()) {
            return null;
        }
        
        final LibraryCollection collection = user.getCollection();
        
        // If the user is not a subscriber, don't allow them to get the Unsubscribe menu item!
        if (!collection.contains(playlist)) {
            return null;
        }
            
        return new MenuCommand(title, description)
        {
            public void run()
            {
                long[] keys = new long[]{playlist.getID()};
                collection.remove(playlist.getType(), keys);
            }
        };
    }

    public static MenuCommand getAddToPlaylist(final Song song, final CompleteHandler handler)
    {
        String title = CommonStrings.get("Add to playlist");
        String description = CommonStrings.get("Loading playlists...");
        Session s = Session.getInstance();
        final User user = s.getCurrentUser();
        if (user == null || Session.getInstance().isOffline())
        {
            return null;
        }
        final LibraryCollection collection = user.getCollection();
        
        return new MenuCommand(title, description)
        {
            public void run()
            {
                // Playlists are fetched when run, not when the menu is built. The listener is
                // attached before load() so the loaded event is not missed.
                final ListModel playlists = collection.getPlaylists();
                playlists.addListener(new Model.Listener() {
                    
                    public void onModelError(Model model) {
                        model.removeListener(this);

                        if (handler != null) {
                            // null tells the handler the list failed to load.
                            handler.onComplete(null);
                        }
                    }


                    public void onModelLoaded(Model loaded)
                    {
                        loaded.removeListener(this);
                        if (handler != null) {
                            handler.onComplete(playlists);
                        }
                    }


                    public void onModelStartedLoading(Model model)
                    {
                        
                    }
                });
                playlists.load();
            }
        };
    }

    public static MenuCommand getRemoveFromPlaylist(final Playlist playlist, final int index, final CompleteHandler handler)
    {
        String title = CommonStrings.get("Remove from playlist");
        String description = CommonStrings.get("Removed from playlist") + ".";
        Session s = Session.getInstance();
        final User user = s.getCurrentUser();
        if (user == null || Session.getInstance().isOffline())
        {
            return null;
        }

        return new MenuCommand(title, description)
        {
            public void run()
            {
                Server.getInstance().removeFromPlaylist(playlist.getID(), index, new Server.ServerCallback() {
                    public void serverResponse(Response response) {
                        if (handler != null) {
                            // Only HTTP 200 counts as success; any other code reports FALSE.
                            // Nothing is reported when no handler is given.
                            if (response.getCode() == 200) {
                                handler.onComplete(Boolean.TRUE);
                            } else {
                                // Error removing from playlist on server.
                                handler.onComplete(Boolean.FALSE);
                            }
                        }
                    }
                });
            }
        };
    }

    public static MenuCommand getShowAlbumFromSong(final Song song, final CompleteHandler handler) {
        String title = CommonStrings.get("Show Album");
        String description = "";
        Session s = Session.getInstance();
        final User user = s.getCurrentUser();

        if (user == null || Session.getInstance().isOffline())
        {
            return null;
        }
        return new MenuCommand(title, description) {
            public void run() {
                if (handler != null) {
                    // The handler receives the album ID as a Long and handles navigation itself.
                    handler.onComplete(new Long(song.getAlbumID()));
                }
            }
        };
    }

}
