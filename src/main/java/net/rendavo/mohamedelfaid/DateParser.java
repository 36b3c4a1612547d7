/*
 * Tries a fixed list of date patterns against the trimmed text, with its zone rewritten to a
 * numeric form. It returns the first date that a strict formatter reads from the whole string.
 */
package net.rendavo.mohamedelfaid;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of podcast feeds: RSS pubDate (RFC 822, e.g. "Tue, 02 Jun 2020 10:00:00 GMT")
 * and Atom/ISO 8601 (e.g. "2020-06-02T10:00:00+02:00"). The screens show an unreadable date as it
 * is, so anything else gives null.
 */
public class DateParser
{
    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss z",
            "EEE, d MMM yyyy HH:mm Z",
            "EEE, d MMM yyyy HH:mm z",
            "d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm:ss z",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mmZ",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
    };

    /** The date, or null when the text (or null) matches none of the forms. */
    public static Date parse(String text)
    {
        if (text == null)
        {
            return null;
        }
        // ISO zones "Z" and "+02:00" become "+0000" and "+0200", which pattern letter Z reads.
        String normalized = text.trim().replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        for (String pattern : PATTERNS)
        {
            // A new formatter for each pattern, because SimpleDateFormat is not thread-safe, so
            // parse can run on any thread; Locale.US makes names like "Tue" and "Jun" read as
            // English.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Strict parsing rejects fields out of range: "31 Feb 2020" fails instead of rolling
            // into March.
            format.setLenient(false);
            // Starts at 0; after a match it holds the number of characters consumed, which the
            // check below compares with the length.
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(normalized, position);
            // The whole text must be read: "2020-06-02T10:00" would also fit "yyyy-MM-dd".
            if ((date != null) && (position.getIndex() == normalized.length()))
            {
                return date;
            }
        }
        // Reached when no pattern reads the full text, and for empty input too.
        return null;
    }
}
