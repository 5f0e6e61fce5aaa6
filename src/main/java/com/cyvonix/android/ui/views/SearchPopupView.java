/*
 * Panel of search filter buttons shown inside a PopupWindow. init inflates the layout and wires
 * each button to dismiss the popup and call SearchActivity.doSearchWithFilter with its filter
 * string. setPopupWindow supplies the window that these handlers dismiss, so it has to be called
 * once the window exists.
 */
package com.cyvonix.android.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TableLayout;

import com.cyvonix.android.ui.R;
import com.cyvonix.android.ui.SearchActivity;
import com.cyvonix.common.utils.Log;

public class SearchPopupView extends TableLayout {

    private final static String TAG = "SearchPopupView";
    /**
     * Null until setPopupWindow is called; the click handlers check for null before dismissing.
     */
    private PopupWindow popupWindow;
    private View searchAll;
    private View searchArtists;
    private View searchAlbums;
    private View searchSongs;
    
    public SearchPopupView(Context context, AttributeSet attrs, final SearchActivity activity) {
        super(context, attrs);
        this.init(context, activity);
    }

    public SearchPopupView(final Context context, final SearchActivity activity) {
        super(context);
        this.init(context, activity);
    }
    
    /**
     * Both constructors funnel here. The layout must be inflated into this view before
     * findViewById can locate the four filter buttons.
     */
    private void init(Context context, final SearchActivity activity) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.search_popup, this);
        
        searchAll = this.findViewById(R.id.search_mode_all);
        searchArtists = this.findViewById(R.id.search_mode_artists);
        searchAlbums = this.findViewById(R.id.search_mode_albums);
        searchSongs = this.findViewById(R.id.search_mode_songs);
        
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean handled = false;
                if (!v.equals(this)) {
                    popupWindow.dismiss();
                    handled = true;
                }
                
                return handled;
            }
        });
        
        // Each button dismisses the popup when one is set, then starts the search; the search
        // still runs when no window has been provided.
        searchAll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.info(TAG, "all filter clicked");
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
                activity.doSearchWithFilter("all");
            }
        });

        searchArtists.setOnClickListener(new OnClickListener() {
        
            @Override
            public void onClick(View v) {
                Log.info(TAG, "artist filter clicked");
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
                activity.doSearchWithFilter("artists");
            }
        });
    
        searchAlbums.setOnClickListener(new OnClickListener() {
        
            @Override
            public void onClick(View v) {
                Log.info(TAG, "album filter clicked");
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
                activity.doSearchWithFilter("albums");
            }
        });
    
        searchSongs.setOnClickListener(new OnClickListener() {
        
            @Override
            public void onClick(View v) {
                Log.info(TAG, "song filter clicked");
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
                // The songs button sends "tracks" rather than "songs".
                activity.doSearchWithFilter("tracks");
            }
        });
    }

    /**
     * Must be called with the window hosting this view, or the filter clicks cannot close it.
     */
    public void setPopupWindow(PopupWindow popupWindow) {
        this.popupWindow = popupWindow;
    }

}
