/*
 * Converts density-independent and scaled units to pixels, using display metrics read once from
 * the application context and cached in a static field.
 */
package com.cyvonix.android.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.cyvonix.android.RDIOApplication;

public class UIUtils {
    private static DisplayMetrics metrics;
    
    public static float density() {
        if (metrics == null) {
            Context context = RDIOApplication.getInstance().getApplicationContext();
            
            metrics = context.getResources().getDisplayMetrics();
        }
        
        return metrics.density;
    }
    
    public static int dipToPixel(float dip) {
        // Adds 0.5 before truncating to round: density 1.5 and 7 dip give 10.5 + 0.5 = 11 pixels.
        return (int)(density() * dip + 0.5f);
    }
    
    public static void setDIPPadding(View view, int l, int t, int r, int b) {
        view.setPadding(dipToPixel(l), dipToPixel(t), dipToPixel(r), dipToPixel(b));
    }
    
    public static int spToPixel(float sp) {
        // density() fills the cache first, since applyDimension needs non-null metrics.
        if (metrics == null) {
            density();
        }
        
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics);
    }
}
