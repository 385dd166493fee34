/*
 * Static helpers that look up attributes in a context's theme. The colour getters all go through
 * themeColor, which returns a fixed fallback when the theme has no colour for the attribute.
 * wrapTheme gives a context whose theme those getters then read.
 */
package com.dordevia.laguenak;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and styles from themes. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** 0 when the theme does not set the attribute. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context wrapTheme(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    public static int getPrimaryTextColor(Context themed) {
        return themeColor(themed, android.R.attr.textColorPrimary, 0xDFFFFFFF);
    }

    public static int getSecondaryTextColor(Context themed, int activeColor) {
        // The caller's activeColor is returned when the theme sets no secondary text colour.
        return themeColor(themed, android.R.attr.textColorSecondary, activeColor);
    }

    public static int resolveColor(Context context, int attr) {
        // Returns -1 when the theme has no colour for attr.
        return themeColor(context, attr, -1);
    }

    private static int themeColor(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            // Recycled in finally, so the TypedArray is released even when getColor throws.
            values.recycle();
        }
    }
}
