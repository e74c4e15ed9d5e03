/*
 * Static helpers over Android themes. They resolve an attribute to a resource id, build a copy of
 * the context's theme with a style applied, and read colours through one private helper that falls
 * back to a caller-given default.
 */
package com.welrivik.brasileirosnew;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme.
 */
public class ThemeUtils
{
    // the resource id the theme attribute points at, 0 if none
    public static int getAttrResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // Passing true resolves references, so an attribute that points at another attribute
        // yields the final resource's id.
        if (context.getTheme().resolveAttribute(attr, value, true))
            return value.resourceId;
        return 0;
    }

    // the context's theme with the style laid over it
    public static Resources.Theme obtainTheme(Context context, int styleId)
    {
        Resources.Theme theme = context.getResources().newTheme();
        // Copying into a new theme leaves the context's own theme unchanged when the style is
        // applied.
        theme.setTo(context.getTheme());
        // force=true lets the style's values override ones the copied theme already defines.
        theme.applyStyle(styleId, true);
        return theme;
    }

    // the theme's primary text colour
    public static int getTextColor(Resources.Theme theme)
    {
        return getColor(theme, android.R.attr.textColorPrimary, 0);
    }

    // the theme's secondary text colour, or the active colour if it has none
    public static int getInactiveColor(Resources.Theme theme, int activeColor)
    {
        return getColor(theme, android.R.attr.textColorSecondary, activeColor);
    }

    // the colour the theme attribute names, 0 if none
    public static int getAttrColor(Context context, int attr)
    {
        return getColor(context.getTheme(), attr, 0);
    }

    private static int getColor(Resources.Theme theme, int attr, int defaultColor)
    {
        TypedArray a = theme.obtainStyledAttributes(new int[] { attr });
        // The default is returned when the theme doesn't define the attribute, and the TypedArray
        // is recycled after this single read.
        int color = a.getColor(0, defaultColor);
        a.recycle();
        return color;
    }
}
