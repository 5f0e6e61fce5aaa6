/*
 * Handles a search request by opening SearchActivity from the given context, and always reports it
 * as handled.
 */
package com.cyvonix.android.ui;

import android.content.Context;
import android.content.Intent;

public class SearchRequestHandler {
	private Context context;
	
	public SearchRequestHandler(Context context) {
		this.context = context; 
	}
	
	public boolean onSearchRequested() {
		Intent intent = new Intent(context, SearchActivity.class);
		context.startActivity(intent);
		
		return true;
	}
}
