/*
 * Routes the shared logger's output to android.util.Log under one fixed tag, choosing warn, error
 * or info priority by level, and can also submit a debug log through the exception handler. init
 * installs it as the logger implementation.
 */
package com.cyvonix.android.utils;

import com.cyvonix.android.RdioExceptionHandler;
import com.cyvonix.common.utils.Log;

public class AndroidLog extends Log {
    
    public static void init() {
	Log.setImplementation(new AndroidLog());
    }

    protected AndroidLog() {
	handlesExceptions = true;
    }

    protected void write(String msg, int level, Throwable t) {
	write(msg, level, t, false);
    }

    protected void write(String msg, int level, Throwable t, boolean submitLog) {
        switch (level) {
        case LEVEL_WARNING:
            if (t == null) {
                android.util.Log.w("RDIO", msg);
	    } else {
                android.util.Log.w("RDIO", msg, t);
	    }
            break;
        case LEVEL_ERROR:
            if (t == null) {
                android.util.Log.e("RDIO", msg);
	    } else {
                android.util.Log.e("RDIO", msg, t);
	    }
            break;
        // Every level other than warning and error, including any debug level, is written at info
        // priority.
        default:
            if (t == null) {
                android.util.Log.i("RDIO", msg);
	    } else {
                android.util.Log.i("RDIO", msg, t);
	    }
            break;
        }

        if (submitLog) {
            android.util.Log.e("RDIO", "debugging log submission requested... submitting to Rdio server");
            // The description is read from t, so callers asking for submission must pass a
            // throwable.
            RdioExceptionHandler.sendDebugLog("Debug Log\n\nDescription: "+t.getMessage(),
                    true,//an exception must have occurred for a log submission
                    RdioExceptionHandler.QUICK_LOG_SUBMISSION_SIZE);
	}
    }
}
