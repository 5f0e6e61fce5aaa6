/*
 * Recently played list for a user, where each history record is turned into a song source. Records
 * of a grouped type carry a tracks array. All but the last track go straight into the list, and
 * the last is returned for ListModel to append, so a group ends up as consecutive items.
 */
package com.cyvonix.common.data;

import com.cyvonix.common.net.Server;
import com.cyvonix.common.utils.Log;

import rdio.org.json.me.JSONArray;
import rdio.org.json.me.JSONObject;

public class PlayHistory extends ListModel {
    public static final String TAG = "PlayHistory";

    public static ListModel recentlyPlayedForUser(long userID) {
        final long uid = userID;
        PlayHistory list = new PlayHistory() {
            // Sends the request, then lets Model.load set loading and notify
            // onModelStartedLoading.
            public void load() {
                Server.getInstance().getRecentlyPlayedForUser(uid, this);
                super.load();
            }
        };
        list.load();

        return list;
    }

	protected Object buildListItemFromJSON(JSONObject json) throws Exception {
		
		 JSONObject source = json.getJSONObject("source");
		 Object returned=null;
		 // Types t, rl, rr and tr take their items from tracks, each wrapped in a track field; any
		 // other type is built from source itself. Example: a record with three tracks adds tracks
		 // 1 and 2 here and returns track 3. An empty tracks array returns null, which the caller
		 // counts as an error.
		 if (source.getString("type").equals("t") ||
			 source.getString("type").equals("rl") ||
			 source.getString("type").equals("rr") ||
			 source.getString("type").equals("tr")) {
			 	
		 	JSONArray jsonsources = json.getJSONArray("tracks");
		 	
		 	for (int i = 0; i < jsonsources.length(); i++) {
		 		
		 		Object o = SongSourceModel.instantiateFromJSON(jsonsources.getJSONObject(i).getJSONObject("track"));
		 		
		 		if (i < jsonsources.length()-1) {
		 		
					if (o instanceof Model) {
						Model m = (Model) o;
						if (m.hasErrors())
							errors = true;
					} else if (o == null) {
						errors = true;
					}
					
					if (o == null ||  ((SongSourceModel)o).hasErrors()) {
						errors = true;
						Log.error(TAG, "Errors building model from json.");
					}
		 			
		 			list.addElement(o);
		 		} else {
		 			returned = o;
		 		}
		 		
		 	}
		 	 
		} else {
			returned =  SongSourceModel.instantiateFromJSON(source);
		}
		
		return returned;

    }
}
