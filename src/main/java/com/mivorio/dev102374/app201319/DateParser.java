package com.mivorio.dev102374.app201319;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the dates found in feeds and track tags: RSS (RFC 822) dates, ISO days and plain years.
 */
public final class DateParser {

    /**
     * Tried in order; the longer forms come first because SimpleDateFormat ignores trailing text,
     * so "yyyy" would otherwise take "2019-05-01" as just its year.
     */
    private static final String[] FORMATS = {
            "EEE, dd MMM yyyy HH:mm:ss Z",
            "EEE, dd MMM yyyy HH:mm:ss zzz",
            "dd MMM yyyy HH:mm:ss Z",
            "dd MMM yyyy HH:mm:ss zzz",
            "yyyy-MM-dd",
            "yyyy"
    };

    private DateParser() {
    }

    // Returns null when the text matches none of the formats.
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        for (String format : FORMATS) {
            // A new instance per call, as SimpleDateFormat is not thread-safe. Locale.US because
            // feeds use English day and month names whatever the device's language.
            SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
            try {
                return dateFormat.parse(trimmed);
            } catch (ParseException e) {
                // Try the next format.
            }
        }
        return null;
    }
}
