/*
 * Parses HTTP date strings by trying a fixed list of US-locale, GMT date patterns in order and
 * returning the first successful parse as epoch milliseconds. init installs it as the shared
 * parser.
 */
package com.cyvonix.android.utils;

import com.cyvonix.common.utils.DateParser;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class AndroidDateParser extends DateParser {
    public static final String FORMAT_RFC1123 = "EEE, dd MMM yyyy HH:mm:ss zzz";
    public static final String FORMAT_RFC1036 = "EEEE, dd-MMM-yy HH:mm:ss zzz";
    public static final String FORMAT_ASCTIME = "EEE MMM d HH:mm:ss yyyy";
    public static final String FORMAT_ISO8601 = "yyyy-MM-dd HH:mm:ss";
    public static final String FORMAT_ISO8601T = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * These formatters are shared by all callers, and each entry is locked while in use because
     * SimpleDateFormat keeps mutable parse state.
     */
    public static final SimpleDateFormat[] formats = {
	constructSdf(FORMAT_RFC1123),
	constructSdf(FORMAT_RFC1036),
	constructSdf(FORMAT_ASCTIME),
	constructSdf(FORMAT_ISO8601),
	constructSdf(FORMAT_ISO8601T),
    };

    private static SimpleDateFormat constructSdf(String pattern) {
	SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
	// Patterns without a zone field, such as the two ISO forms, are read as GMT.
	sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
	return sdf;
    }
    
    public static synchronized void init() {
	instance = new AndroidDateParser();
    }

    public long _parseHttpDate(String datestring) {
	if (datestring != null) {
	    for (int i=0; i < formats.length; i++) {
		try {
		    long val;
		    synchronized (formats[i]) {
			val = formats[i].parse(datestring).getTime();
		    }
		    return val;
		} catch (Exception e){
		    // not this format, try the next one
		}
	    }
	    // Reached when no pattern accepted the string; null input also yields -1.
	    return -1;
	}
	return -1;
    }
}
