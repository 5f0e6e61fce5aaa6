/*
 * Integer codes for the update_type key. Update.instantiateFromJSON maps each code that has a case
 * to a subclass, and UNKNOWN is stored only when the key is missing.
 */
package com.cyvonix.common.data.update;

public class UpdateType {
    public static final int UNKNOWN = -1;
    public static final int ADD_SONG_TO_LIBRARY = 0;
    public static final int ADD_SONG_TO_PLAYLIST = 1;
    public static final int USER_FOLLOWED = 3;
    /**
     * This code has no case in the factory, which returns null for it.
     */
    public static final int USER_JOINED = 5;
    public static final int REVIEWED_SONG = 6;
    public static final int REVIEWED_ALBUM = 7;
    public static final int REVIEWED_ARTIST = 8;
    public static final int REVIEWED_PLAYLIST = 9;
    public static final int ADD_SONG_TO_LIBRARY_FROM_MATCH_COLLECTION = 10;
    public static final int USER_SUBSCRIBED = 11;
    public static final int ADD_SONG_TO_OFFLINE = 12;
}
