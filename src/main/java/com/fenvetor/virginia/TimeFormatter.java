package com.fenvetor.virginia;

import java.util.Locale;

/**
 * Formats a playback position.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** m:ss, or h:mm:ss from one hour up. */
    public static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
