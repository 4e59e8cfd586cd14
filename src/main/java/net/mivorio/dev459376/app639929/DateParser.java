/*
 * Tries a fixed list of SimpleDateFormat patterns in order, non-leniently, and returns the first
 * date that parses.
 */
package net.mivorio.dev459376.app639929;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses episode dates: the RFC 822 dates of RSS feeds and ISO 8601 dates.
 */
final class DateParser {
    /**
     * The first pattern that parses wins, so the RFC 822 forms come before the ISO ones and the
     * date-only form is last.
     */
    private static final String[] FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss zzz", "EEE, d MMM yyyy HH:mm Z",
            "d MMM yyyy HH:mm:ss Z", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"
    };

    /** Returns null when the text matches none of the formats. */
    static Date parse(String text) {
        if (text == null) return null;
        for (String format : FORMATS) {
            try {
                // A new formatter is made for each attempt because SimpleDateFormat is not
                // thread-safe; Locale.US keeps English day and month names readable on any device.
                SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
                // Non-lenient, so out-of-range fields such as month 13 fail and the next pattern
                // is tried.
                parser.setLenient(false);
                return parser.parse(text.trim());
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }
}
