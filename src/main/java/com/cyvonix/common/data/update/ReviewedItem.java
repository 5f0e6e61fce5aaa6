/*
 * Represents an activity entry for a review: the reviewed item, built by SongSourceModel's
 * factory, plus the review comment text.
 */
package com.cyvonix.common.data.update;

import com.cyvonix.common.data.SongSourceModel;

import rdio.org.json.me.JSONObject;

public class ReviewedItem extends Update {
    
    protected SongSourceModel item;
    protected String comment;

    public ReviewedItem(JSONObject json) {
        super(json);
    }

    protected void buildModelFromJSON(JSONObject json) throws Exception {
        super.buildModelFromJSON(json);
        if (json.has("reviewed_item")) {
            item = SongSourceModel.instantiateFromJSON(json.getJSONObject("reviewed_item"));
        }
        // Either key may be absent, and the matching getter then returns null.
        if (json.has("comment")) {
            comment = json.getString("comment");
        }
    }

    public SongSourceModel getReviewedItem() {
        return item;
    }

    public String getReviewComment() {
        return comment;
    }

}
