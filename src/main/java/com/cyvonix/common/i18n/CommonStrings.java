/*
 * Holds UI text constants and the lookup that turns them into display strings. get passes a key
 * through a lazily created singleton whose getInstanceString returns the key itself, so each
 * constant serves as both key and default text. Templates embed bracketed placeholder tokens that
 * the parameterized get replaces pair by pair, and getPluralized first picks the singular or
 * plural template from the count.
 */
package com.cyvonix.common.i18n;

import com.cyvonix.common.utils.StringHelper;

public class CommonStrings {
    /**
     * These are placeholder tokens. A template shows them as literal text until get replaces them
     * using a KeyValue whose key is the same token.
     */
    public final static String DELIM_PATH = "[path]";
    public final static String DELIM_NUMBER = "[num]";
    public final static String DELIM_ALBUM = "[album]";
    public final static String DELIM_ARTIST = "[artist]";
    public final static String DELIM_SONG = "[song]";
    public final static String DELIM_PLAYLIST = "[playlist]";
    public final static String DELIM_PERSON = "[person]";
    public final static String DELIM_MESSAGE = "[message]";
    
    public final static String REQUESTING_ARTIST_RADIO = "Requesting artist radio for ";
    public final static String LOADING_PLAYLISTS = "Loading playlists...";
    /**
     * These count templates are meant for getPluralized, which picks one of them by number.
     */
    public final static String NUM_SONGS_PLURAL = DELIM_NUMBER + " songs";
    public final static String NUM_SONGS_SINGULAR = DELIM_NUMBER + " song";
    public final static String COMPLETE_THIS_ALBUM = "Complete this album";
    public final static String ADD_TO_COLLECTION = "Add to collection";
    public final static String REMOVE_FROM_COLLECTION = "Remove from collection";
    public final static String ADD_TO_PLAYLIST = "Add to playlist";
    public final static String REMOVE_FROM_PLAYLIST = "Remove from playlist";
    public final static String DELETE_PLAYLIST = "Delete playlist";
    public final static String REMOVED_FROM_PLAYLIST = "Removed from playlist";
    public final static String SHOW_ALBUM = "Show Album";
    public final static String PLAY_ARTIST_RADIO = "Play artist radio";
    public final static String ARTIST_INFO = "Artist info";
    public final static String REFRESH = "Refresh";
    public final static String SUBSCRIBE_TO_PLAYLIST = "Subscribe to playlist";
    public final static String UNSUBSCRIBE_FROM_PLAYLIST = "Unsubscribe from playlist";
    
    public final static String SYNC_TO_MOBILE = "Sync to mobile";
    public final static String REMOVE_FROM_MOBILE = "Remove from mobile";

    /**
     * Each of these carries one placeholder that must be supplied, or the bracketed token stays in
     * the displayed text.
     */
    public final static String ADDED_SONG_TO_PHONE = DELIM_SONG + " was added to your phone.";
    public final static String REMOVED_SONG_FROM_PHONE = DELIM_SONG + " was removed from your phone.";
    public final static String ADDED_ALBUM_TO_COLLECTION = DELIM_ALBUM + " was added to your collection.";
    public final static String REMOVED_ALBUM_FROM_COLLECTION = DELIM_ALBUM + " was removed from your collection.";
    public final static String REMOVED_PLAYLIST_FROM_PHONE = "Removed " + DELIM_PLAYLIST + " from phone.";
    public final static String WILL_SYNC_PLAYLIST_TO_PHONE = "Will sync " + DELIM_PLAYLIST + " to phone.";
    
    /**
     * These are fixed notices with no placeholders, so get returns them unchanged.
     */
    public final static String SUB_MON_MSG_SUBSCRIPTION_ENDED = "Without an Rdio Unlimited subscription you can only listen to 30 second clips. Visit Rdio.com from your computer to subscribe.";
    public final static String SUB_MON_MSG_ENDING_TOMORROW = "Your free trial is ending tomorrow. Visit Rdio.com from your computer for more information.";
    public final static String SUB_MON_MSG_ENDING_TODAY = "Your free trial is ending today. Visit Rdio.com from your computer for more information.";
    public final static String SUB_MON_MSG_WEB_SUBSCRIBER = "You must have an Rdio Unlimited subscription in order to use the mobile apps. You currently have an Rdio Web subscription.  You can continue to use the mobile app only to listen to 30 second preview clips.  Please upgrade your subscription to use the mobile app's full features.";
    public final static String SUB_MON_MSG_COMP_ENDING_TOMORROW = "Your Rdio credit is ending tomorrow. Subscribe now to keep the music playing!";
    public final static String SUB_MON_MSG_COMP_ENDING_TODAY = "Your Rdio credit ends today.Subscribe now to keep the music playing!";
    public final static String SUB_MON_MSG_COMP_ENDED = "Your Rdio credit has expired, but you can still keep the music playing! Subscribe now!";
    
    /**
     * This is created on the first getInstance call and reused by every later lookup.
     */
    protected static CommonStrings instance = null;

    protected static CommonStrings getInstance() {
        if (instance == null) {
            instance = new CommonStrings();
        }
        return instance;
    }

    public static String get(String keyDefaultString) {
        return CommonStrings.getInstance().getInstanceString(keyDefaultString);
    }

    /**
     * This returns its argument, so every lookup is the identity unless instance holds a subclass
     * that overrides this method.
     */
    protected String getInstanceString(String keyDefaultString) {
        return keyDefaultString;
    }

    /**
     * @param template
     *            Template whose keys are replaced.
     * @param params
     *            Pairs of { key, value } to substitute into the template.
     */
    public static String get(String template, KeyValue[] params) {
        // The template is looked up first, then each pair is fed in array order to
        // StringHelper.replace, each step taking the previous result, so a value containing a
        // later key can also be affected. An empty array returns the looked-up template, and a
        // null array throws.
        String ret = get(template);
        for (int i = 0; i < params.length; i++) {
            ret = StringHelper.replace(ret, params[i].getKey(), params[i].getValue());
        }
        return ret;
    }

    /**
     * @param templateSingular
     *            Template used when the count is singular.
     * @param templatePluralized
     *            Template used when the count is plural.
     * @param params
     *            Pairs of { key, value } to substitute into the template.
     */
    public static String getPluralized(int count, String templateSingular, String templatePluralized,
            KeyValue[] params) {
        // For example, count 1 makes usePlural false, so NUM_SONGS_SINGULAR with {DELIM_NUMBER,
        // "1"} becomes "1 song". Counts 0, 2 and -3 all take the plural template.
        if (getInstance().usePlural(count)) {
            return get(templatePluralized, params);
        }
        return get(templateSingular, params);
    }

    public boolean usePlural(int count) {
        return (count != 1);
    }
}
