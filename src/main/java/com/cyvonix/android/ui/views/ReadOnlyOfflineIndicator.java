/*
 * Offline indicator that only displays state: states "p" and "c" show one synced icon while the
 * session is online, and every other state gives -1 and stays hidden. Other behaviour is inherited
 * from OfflineIndicatorView.
 */
package com.cyvonix.android.ui.views;

import android.content.Context;

import com.cyvonix.android.ui.R;
import com.cyvonix.common.net.Session;

public class ReadOnlyOfflineIndicator extends OfflineIndicatorView {
    public ReadOnlyOfflineIndicator(Context c) {
        super(c);
    }

    @Override
    protected int resourceForState(String state) {
        return completeOrPlayable(state) ? R.drawable.icn_synced : -1;
    }

    @Override
    protected boolean shouldBeVisible(String state) {
        return completeOrPlayable(state) && !Session.getInstance().isOffline();
    }

    private boolean completeOrPlayable(String state) {
        return state.equals("p") || state.equals("c");
    }
}
