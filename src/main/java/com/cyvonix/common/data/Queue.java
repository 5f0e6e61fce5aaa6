package com.cyvonix.common.data;

import com.cyvonix.common.net.Server;
import com.sun.me.web.path.Result;

import rdio.org.json.me.JSONArray;
import rdio.org.json.me.JSONObject;

public class Queue extends ListModel {

    /**
     * Sources are built first. The current source (for a group, its tracks in order) is then put
     * first so it leads the queue. If
     * it is null or has errors, it is left out and errors is set.
     */
    protected void buildModelFromResult(Result result) throws Exception {
        list.removeAllElements();
        JSONObject json = result.getJSONObject();
        JSONArray jsonsources = result.getAsArray("sources");
        buildModelFromJSONArray(jsonsources);
        if (json.has("currentSource")) {
            json = json.getJSONObject("currentSource");
            if (json != null) {
                // For group types this call first appends the group's other tracks to the end of
                // the list. They are moved to the front in order, followed by the returned last track.
                int start = list.size();
                SongSourceModel sourceModel = (SongSourceModel) buildListItemFromJSON(json);
                int added = list.size() - start;
                for (int i = 0; i < added; i++) {
                    Object o = list.elementAt(start + i);
                    list.removeElementAt(start + i);
                    list.insertElementAt(o, i);
                }
                if (sourceModel == null || sourceModel.hasErrors()) {
                    errors = true;
                }
                else list.insertElementAt(sourceModel, added);
            }
        }
    }

    public static Queue getQueue() {
        Queue list = new Queue() {
            public void load() {
                Server.getInstance().getQueue(this);
                super.load();
            }
        };
        list.load();

        return list;
    }

    /**
     * Types rl, rr, tr and c expand their tracks array. Unlike PlayHistory, each entry is the
     * source itself with no "track" wrapper. Empty tracks returns null.
     */
    protected Object buildListItemFromJSON(JSONObject json) throws Exception {
        Object returned=null;
		 if (json.getString("type").equals("rl") ||
			 json.getString("type").equals("rr") ||
			 json.getString("type").equals("tr") ||
			 json.getString("type").equals("c") ) {
			 	
		 	JSONArray jsonsources = json.getJSONArray("tracks");
		 	
		 	for (int i = 0; i < jsonsources.length(); i++) {
		 		
		 		Object o = SongSourceModel.instantiateFromJSON(jsonsources.getJSONObject(i));
		 		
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
					}
					
		 			list.addElement(o);
		 		} else {
		 			returned = o;
		 		}
		 		
		 	}
		 	 
		} else {
			returned =  SongSourceModel.instantiateFromJSON(json);
		}
        
        return returned;
    }
}
