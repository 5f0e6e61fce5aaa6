/*
 * Popup content listing four dashboard modes; tapping one dismisses the enclosing popup, if one
 * was set, and asks the given DashboardActivityGroup to switch to that mode.
 */
package com.cyvonix.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TextView;

import com.cyvonix.android.R;

public class DashboardPopupView extends TableLayout {
    
    private TextView recentActivity;
    private TextView heavyRotation;
    private TextView queue;
    private TextView history;

    /**
     * Set after construction by whoever shows this view; each click handler checks it for null
     * before dismissing, so the view also works without a popup.
     */
    private PopupWindow popupWindow;
    public void setPopupWindow(PopupWindow popupWindow) {
        this.popupWindow = popupWindow;
    }
    


    /**
     * Both constructors need the group, since the click handlers call it directly.
     */
    public DashboardPopupView(Context context, AttributeSet attrs, final DashboardActivityGroup group) {
        super(context, attrs);
        init(context, group);
    }
    
    public DashboardPopupView(Context context, final DashboardActivityGroup group) {
        super(context);
        init(context, group);
    }


    public void finish() {
    }

    /**
     * Inflates the popup layout into this table and wires one click handler per mode label. The
     * four ids must exist in that layout, since findViewById returns null otherwise and setting a
     * listener on it would fail.
     */
    private void init(Context context, final DashboardActivityGroup group) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.dashboard_popup, this);
        
        this.recentActivity = (TextView) this.findViewById(R.id.dashboard_mode_recent_activity);
        this.heavyRotation  = (TextView) this.findViewById(R.id.dashboard_mode_heavy_rotation);
        this.queue          = (TextView) this.findViewById(R.id.dashboard_mode_your_queue);
        this.history        = (TextView) this.findViewById(R.id.dashboard_mode_your_history);

        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!v.equals(this)) {
                    if (popupWindow != null)
                        popupWindow.dismiss();
                    return true;
                } else {
                    return false;
                }
            }
        });

        // Each label follows the same order: close the popup, then call the matching switch
        // method, which returns early if that mode is already shown.
        this.recentActivity.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow!= null)
                    popupWindow.dismiss();
                group.switchToRecentActivity();
            }
        });

        this.heavyRotation.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null)
                    popupWindow.dismiss();
                group.switchToHeavyRotation();
            }
        });

        this.queue.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null)
                    popupWindow.dismiss();
                group.switchToQueue();
            }
        });

        this.history.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null)
                    popupWindow.dismiss();
                group.switchToHistory();
            }
        });

    }

}
