package com.mivorio.dev102374.app201319;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats play times and download sizes for the screens.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Formats a length in seconds (the unit of AudioItem.duration) as "m:ss", or "h:mm:ss" from one
     * hour on. Player positions are in milliseconds: they go through formatTime.
     */
    public static String formatDuration(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    // Formats a player position or duration in milliseconds, as formatDuration does seconds.
    public static String formatTime(int millis) {
        return formatDuration(millis / 1000);
    }

    // Fills the format's two %s with the received and total sizes, e.g. "1.2 MB" and "5.0 MB".
    public static String formatProgress(Context context, long progress, long max, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, progress),
                Formatter.formatShortFileSize(context, max));
    }

    // For a download of unknown size: fills the format's %s with the received byte count.
    public static String formatProgress(Context context, long progress, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, progress));
    }

    /**
     * Kilobytes, so that the byte counts of large files fit the int range of a ProgressBar.
     */
    public static int toProgressUnits(long bytes) {
        return (int) (bytes / 1024);
    }
}
