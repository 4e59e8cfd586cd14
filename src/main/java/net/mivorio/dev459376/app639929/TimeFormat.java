/*
 * Formats playback times and download sizes for display. Millisecond times are truncated to whole
 * seconds before formatting. Sizes use the platform's file-size formatter, and byte counts are
 * scaled to KiB for int progress values.
 */
package net.mivorio.dev459376.app639929;

import android.content.Context;
import android.text.format.Formatter;

/**
 * Texts for playback times and download sizes.
 */
final class TimeFormat {

    /** "m:ss", or "h:mm:ss" from an hour on; a negative time gives "0:00". */
    static String formatMillis(int millis) {
        // Integer division truncates, e.g. 1999 ms becomes 1 s and gives "0:01".
        return formatSeconds(Math.max(millis, 0) / 1000);
    }

    static String formatSeconds(int seconds) {
        seconds = Math.max(seconds, 0);
        // For example, 3725 s gives hours 1, minutes 2, secs 5 and prints "1:02:05"; 59 s gives
        // "0:59".
        int hours = seconds / 3600, minutes = seconds / 60 % 60, secs = seconds % 60;
        // Locale.US keeps the digits ASCII whatever the device language.
        return hours > 0 ? String.format(java.util.Locale.US, "%d:%02d:%02d", hours, minutes, secs)
                : String.format(java.util.Locale.US, "%d:%02d", minutes, secs);
    }

    /** Fills a "%1$s of %2$s" template with the two sizes. */
    static String formatProgress(Context context, long done, long total, String template) {
        return String.format(template, Formatter.formatFileSize(context, done), Formatter.formatFileSize(context, total));
    }

    static String formatProgress(Context context, long done, String template) {
        return String.format(template, Formatter.formatFileSize(context, done));
    }

    /** A byte count in KiB, so a progress bar's int holds any file size. */
    static int toProgressValue(long bytes) {
        // For example, 5242880 bytes gives 5120; anything under 1024 bytes gives 0.
        return (int) (bytes / 1024);
    }
}
