/*
 * Represents an activity entry for following users. After the base fields, an optional people
 * array is parsed into a list whose items are each built as a User.
 */
package com.cyvonix.common.data.update;

import com.cyvonix.common.data.ListModel;
import com.cyvonix.common.data.User;

import rdio.org.json.me.JSONObject;

public class UserFollowed extends Update {
    
    protected ListModel people;

    public UserFollowed(JSONObject json) {
        super(json);
    }
    
    protected void buildModelFromJSON(JSONObject json) throws Exception {
        super.buildModelFromJSON(json);
        if (json.has("people")) {
            // The list is left null when the people key is absent.
            people = new ListModel() {
                protected Object buildListItemFromJSON(JSONObject item) throws Exception {
                    return new User(item);
                }            
            };
            people.buildModelFromJSONArray(json.getJSONArray("people"));
        }
    }

    public ListModel getPeople() {
        return people;
    }
}
