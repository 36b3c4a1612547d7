/*
 * Static look-ups over resources and the theme that the screens share. getAccentColor reads one
 * theme attribute through a TypedArray it recycles. findActivityIndex and getAnalyticsName both
 * read the activity_000_classes string array afresh on each call: the first maps a class name to
 * its position, the second maps a position back to a short name.
 */
package net.rendavo.mohamedelfaid;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * App-wide look-ups the screens share: the theme's accent colour, the app's name for share texts,
 * and where a list screen stands in activity_000_classes (the screens an episode can return to).
 */
public class AppHelper
{
    /** The theme's colorAccent, or -1 when the theme sets none. */
    public static int getAccentColor(Context context)
    {
        TypedArray attributes = context.obtainStyledAttributes(new int[] { R.attr.colorAccent });
        int color = attributes.getColor(0, -1);
        // The TypedArray is returned to the framework's pool, so it is recycled only after the
        // colour has been read from it.
        attributes.recycle();
        return color;
    }

    /** The app's label. The colour argument of the callers plays no part in the name. */
    public static String getAppName(Context context, int color)
    {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** Index of a fully qualified screen class in activity_000_classes, or -1. */
    public static int findActivityIndex(Context context, String className)
    {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < classes.length; i++)
        {
            // Exact match on the fully qualified name. If the array holds a name twice, the first
            // position wins.
            if (classes[i].equals(className))
            {
                return i;
            }
        }
        return -1;
    }

    /** Short class name of the screen at an activity_000_classes index, "" for none. */
    public static String getAnalyticsName(Context context, int index)
    {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        // Out-of-range indices, including the -1 that findActivityIndex gives for an unknown
        // class, return the empty string instead of throwing.
        if ((index < 0) || (index >= classes.length))
        {
            return "";
        }
        // lastIndexOf gives -1 for a name without a dot, so +1 starts the substring at 0 and the
        // whole string comes back. For example, "a.b.PodcastList" gives "PodcastList".
        return classes[index].substring(classes[index].lastIndexOf('.') + 1);
    }
}
