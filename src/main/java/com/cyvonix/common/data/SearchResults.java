/*
 * A list of search results whose items are song sources built from a results array, with
 * per-category counts read from the same response. getSearchResults makes an instance whose load
 * sends the query and type, and it starts loading at once. getResultCount returns the count that
 * matches the type the search was made with.
 */
package com.cyvonix.common.data;

import com.cyvonix.common.net.Server;
import com.cyvonix.common.utils.Log;
import com.sun.me.web.path.Result;

import rdio.org.json.me.JSONArray;
import rdio.org.json.me.JSONObject;

public class SearchResults  extends ListModel {
    private static final String TAG = "SearchResults";
    private int totalResults;
    private int artistResults;
    private int albumResults;
    private int trackResults;
    
    private String resultType;
    public static final String ITEM_TYPE_ANY="all";
    public static final String ITEM_TYPE_ARTISTS="artists";
    public static final String ITEM_TYPE_ALBUMS="albums";
    public static final String ITEM_TYPE_TRACKS="tracks";
    
    /**
     * getResultCount compares this value with the ITEM_TYPE constants; any other value makes it
     * log an error and return 0.
     */
    public SearchResults(String resultType) {
       this.resultType = resultType;
    }
    
    protected Object buildListItemFromJSON(JSONObject json) throws Exception {
        return SongSourceModel.instantiateFromJSON(json);
    }

    /**
     * All four counts are required. A missing one throws before the list is cleared, so the
     * previous items stay while ListModel.serverResponse sets errors.
     */
    protected void buildModelFromResult(Result result) throws Exception {
            
            JSONObject json = result.getJSONObject();
            
            this.totalResults = json.getInt("total_results");
            
            this.artistResults = json.getInt("artist_results");
            this.albumResults = json.getInt("album_results");
            this.trackResults = json.getInt("track_results");
                
            list.removeAllElements();
                JSONArray jsonSources = json.getJSONArray("results");
                buildModelFromJSONArray(jsonSources);
    }
    
    /**
     * Searches all categories, so getResultCount returns total_results.
     */
    public static SearchResults getSearchResults(String query) {
        return getSearchResults(query, ITEM_TYPE_ANY);
    }

    public static SearchResults getSearchResults(String query, String type) {
        final String q = query;
        final String t = type;
        SearchResults list = new SearchResults(type) {
            public void load() {
                Server.getInstance().getSearchResults(q, t, this);
                super.load();
            }
        };
        list.load();
        return list;
    }
    
    /**
     * Example: a search made with ITEM_TYPE_ALBUMS returns albumResults, even though total_results
     * was also read.
     */
    public int getResultCount() {
        int returned=0;
        if (resultType.equals(ITEM_TYPE_ANY)) {
            returned = getTotalResults();
        } else if (resultType.equals(ITEM_TYPE_ARTISTS)) {
            returned = getArtistResults();
        } else if (resultType.equals(ITEM_TYPE_ALBUMS)) {
            returned = getAlbumResults();
        } else if (resultType.equals(ITEM_TYPE_TRACKS)) {
            returned = getTrackResults();
        } else Log.error(TAG, "Invalid resultType " + resultType);
        return returned;
    }
    
    public int getTotalResults()
    {
        return totalResults;
    }
    
    public int getArtistResults() {
        return artistResults;
    }

    public int getAlbumResults() {
        return albumResults;
    }

    public int getTrackResults() {
        return trackResults;
    }
}
