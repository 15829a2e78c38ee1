package com.fenvetor.virginia;

import android.content.Context;

/**
 * The app's name, for the share text when nothing plays.
 */
public final class AppInfo {
    private AppInfo() {
    }

    public static int getAppNameResId(Context ctx) {
        return ctx.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context ctx, int resId) {
        return resId > 0 ? ctx.getString(resId)
                : ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString();
    }
}
