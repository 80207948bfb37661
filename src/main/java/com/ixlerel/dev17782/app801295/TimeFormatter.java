package com.ixlerel.dev17782.app801295;

import java.util.Locale;

/**
 * Formats a play position: "m:ss" below an hour, "h:mm:ss" from an hour on.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(long msecs) {
        // Negative positions count as zero, and sub-second parts are dropped: 59,999 ms gives
        // "0:59" and 3,723,000 ms gives "1:02:03".
        long seconds = Math.max(0L, msecs) / 1000L;
        long hours = seconds / 3600L;
        long minutes = (seconds / 60L) % 60L;
        seconds %= 60L;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device locale is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
