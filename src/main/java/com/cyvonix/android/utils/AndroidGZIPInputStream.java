/*
 * Wraps an input stream in java.util.zip.GZIPInputStream for the shared gzip wrapper; init
 * installs this implementation.
 */
package com.cyvonix.android.utils;

import com.cyvonix.common.utils.Log;
import com.cyvonix.common.utils.WrappedGZIPInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class AndroidGZIPInputStream extends WrappedGZIPInputStream {
    private static final String TAG = "AndroidGZIPInputStream";

    public static void init() {
	instance = new AndroidGZIPInputStream();
    }

    protected InputStream getImplementationGZIPInputStream(InputStream is) {
	GZIPInputStream gzis = null;
	try {
	    gzis = new GZIPInputStream(is);
	} catch (IOException ex) {
	    Log.error(TAG, "Exception creating gzip stream", ex);
	}

	// Null when construction failed, as when the gzip header can't be read, so callers must check
	// for null.
	return gzis;
    }
}
