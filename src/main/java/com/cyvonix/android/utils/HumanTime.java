package com.cyvonix.android.utils;

/**
 * Rough wording of a time span, e.g. "5 minutes" or "1 day", for "... ago" labels.
 */
public class HumanTime {

    private static final long SECOND = 1000L;
    private static final long MINUTE = 60 * SECOND;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    private static final long[] UNITS = { 365 * DAY, 30 * DAY, 7 * DAY, DAY, HOUR, MINUTE };
    private static final String[] NAMES = { "year", "month", "week", "day", "hour", "minute" };

    /**
     * The span in its largest whole unit, rounded down. Spans under a minute, and negative ones,
     * give "less than a minute".
     */
    public static String approximately(long millis) {
        for (int i = 0; i < UNITS.length; i++) {
            long n = millis / UNITS[i];
            if (n >= 1) {
                return n + " " + NAMES[i] + (n == 1 ? "" : "s");
            }
        }
        return "less than a minute";
    }
}
