/*
 * Represents an activity entry that carries only the base type, owner and date; its override just
 * delegates.
 */
package com.cyvonix.common.data.update;

import rdio.org.json.me.JSONObject;

public class UserSubscribed extends Update {

    public UserSubscribed(JSONObject json) {
        super(json);
    }
    
    protected void buildModelFromJSON(JSONObject json) throws Exception {
        super.buildModelFromJSON(json);
    }
}
