package com.fenvetor.virginia;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the toolbar theme's colours for the player controls.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The style resource a theme attribute names, or 0. */
    public static int getThemeResId(Context ctx, int attr) {
        TypedValue value = new TypedValue();
        return ctx.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context ctx, int themeResId) {
        return new ContextThemeWrapper(ctx, themeResId);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context themed) {
        return color(themed, android.R.attr.textColorPrimary, 0xDFFFFFFF);
    }

    /** The theme's secondary text colour, or color when it has none. */
    public static int getTintColor(Context themed, int color) {
        return color(themed, android.R.attr.textColorSecondary, color);
    }

    private static int color(Context themed, int attr, int fallback) {
        TypedArray a = themed.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
