/*
 * Static helpers that resolve theme attributes and colours through a Context and pick black or
 * white for a given background.
 */
package net.rendavo.mohamedelfaid;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours from themes, for the episode screens: with no palette swatch they tint their controls
 * with a colour that reads well on the toolbar theme's background.
 */
public class ThemeUtils
{
    /** Resource id a theme attribute points to (e.g. toolbar_theme), or 0 when it is unset. */
    public static int getThemeAttributeId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed, so resourceId holds the final resource;
        // an attribute that does not resolve gives 0.
        if (!context.getTheme().resolveAttribute(attr, value, true))
        {
            return 0;
        }
        return value.resourceId;
    }

    /** android:colorBackground of a theme (or theme overlay) applied over the context's theme. */
    public static int getThemeBackgroundColor(Context context, int themeRes)
    {
        Context themed = new ContextThemeWrapper(context, themeRes);
        TypedArray attributes = themed.obtainStyledAttributes(new int[] { android.R.attr.colorBackground });
        // White is the answer when the theme sets no colorBackground; the TypedArray is recycled
        // right after the read.
        int color = attributes.getColor(0, Color.WHITE);
        attributes.recycle();
        return color;
    }

    /** Black on light backgrounds, white on dark ones (perceived brightness, ITU-R BT.601). */
    public static int getContrastColor(int bg)
    {
        // A weighted sum in thousandths, then integer division: mid grey 128,128,128 gives
        // 128000/1000 = 128, so black; pure red gives 76245/1000 = 76, so white.
        int brightness = (299 * Color.red(bg) + 587 * Color.green(bg) + 114 * Color.blue(bg)) / 1000;
        return (brightness >= 128) ? Color.BLACK : Color.WHITE;
    }
}
