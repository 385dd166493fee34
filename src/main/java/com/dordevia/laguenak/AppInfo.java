package com.dordevia.laguenak;

import android.content.Context;

public final class AppInfo {
    private AppInfo() {
    }

    /** The string resource of the application label, or 0 when it is given as plain text. */
    public static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int resId) {
        if (resId > 0) {
            return context.getString(resId);
        }
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
