/*
 * Formats a playback position for display through one static method, with no instances.
 */
package com.mivorio.dev137436.app236898;

import java.util.Locale;

/**
 * Playback times as the player shows them.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", such as 75000 as "1:15" and 3725000 as "62:05".
     */
    public static String format(int millis) {
        // Integer division drops the leftover milliseconds, so 1999 shows as 0:01. Locale.US keeps
        // the digits ASCII whatever the device locale.
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
