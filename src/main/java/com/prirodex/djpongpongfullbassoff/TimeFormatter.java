/*
 * Turns a playback position in milliseconds into clock text, with the hour field shown only when
 * needed.
 */
package com.prirodex.djpongpongfullbassoff;

import java.util.Locale;

/**
 * Formats playback times for the player controls.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on. Example: 65000 gives "1:05",
     * 3725000 gives "1:02:05".
     */
    static String format(int millis) {
        // Integer division drops the part below a second, so 65999 still gives "1:05"; hours have
        // no upper limit.
        int totalSeconds = millis / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
