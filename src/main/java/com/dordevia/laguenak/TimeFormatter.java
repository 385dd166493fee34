/*
 * Formats millisecond durations for display, using fixed US digits whatever the device locale.
 */
package com.dordevia.laguenak;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as m:ss, or h:mm:ss from an hour on. */
    public static String format(int time) {
        // Negative input prints as 0:00; for example 3725000 ms gives 1:02:05.
        int seconds = Math.max(time, 0) / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
