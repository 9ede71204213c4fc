package com.bratalia.djtakbrnfbloans;

import java.util.Locale;

/**
 * Formats a playback time for the player's time labels.
 */
public class TimeFormatter {

    /**
     * "m:ss" below an hour, "h:mm:ss" from an hour on. For example 65000 gives "1:05" and 3723000
     * gives "1:02:03".
     */
    public static String formatTime(int ms) {
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
