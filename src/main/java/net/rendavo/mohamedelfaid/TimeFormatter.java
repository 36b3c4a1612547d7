/*
 * Stateless static helpers that take plain numbers and return display strings.
 */
package net.rendavo.mohamedelfaid;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for the playback and download displays: times as m:ss (minutes are not wrapped into
 * hours), download sizes in the short form of the user's locale, and byte counts scaled to fit a
 * ProgressBar's int range.
 */
public class TimeFormatter
{
    /** Milliseconds as m:ss, e.g. 65000 gives "1:05". */
    public static String formatTime(int ms)
    {
        // Integer division drops the remainder, so 999 ms shows as "0:00".
        return formatSeconds(ms / 1000);
    }

    /** Seconds as m:ss, e.g. 3725 gives "62:05". */
    public static String formatSeconds(int seconds)
    {
        // Locale.US keeps the digits ASCII whatever the device locale; %02d pads the seconds, so 5
        // becomes "05".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** Fills a template such as "Downloading %1$s of %2$s" with the two sizes. */
    public static String formatDownloadProgress(Context context, long done, long total, String template)
    {
        // The template's %s slots decide where done and total appear; String.format uses the
        // default locale here.
        return String.format(template, Formatter.formatShortFileSize(context, done),
                Formatter.formatShortFileSize(context, total));
    }

    /** Fills a template such as "Downloading %s" with the size; used when the total is unknown. */
    public static String formatDownloadSize(Context context, long bytes, String template)
    {
        return String.format(template, Formatter.formatShortFileSize(context, bytes));
    }

    /** Bytes as a ProgressBar value (KB); max and progress must both go through it. */
    public static int toProgressValue(long bytes)
    {
        // Integer division by 1024: 5,000,000 bytes gives 4882, and a bar whose max and progress
        // both use this keeps the same ratio.
        return (int) (bytes / 1024);
    }
}
