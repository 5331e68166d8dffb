/*
 * Turns milliseconds into a clock string, with negative input counted as zero; example: 3725000 ms
 * is 3725 s, giving 1:02:05, and 65000 ms gives 1:05.
 */
package com.music.BadshahSongs;

/**
 * Formats a time in milliseconds as m:ss, or h:mm:ss from one hour on.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    static String format(final int milliseconds) {
        final int seconds = Math.max(milliseconds, 0) / 1000;
        final int hours = seconds / 3600;
        return hours > 0 ?
                String.format("%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60) :
                String.format("%d:%02d", seconds / 60, seconds % 60);
    }
}
