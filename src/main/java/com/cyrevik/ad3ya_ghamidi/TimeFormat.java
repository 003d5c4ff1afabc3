/*
 * Turns a millisecond position into a clock-style string, with the hour field left out below one
 * hour.
 */
package com.cyrevik.ad3ya_ghamidi;

import java.util.Locale;

/**
 * Formats player positions.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /** 75000 ms gives "1:15"; from one hour on, 3725000 ms gives "1:02:05". */
    public static String format(int millis) {
        // Integer division truncates, so 1999 ms shows as "0:01".
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
