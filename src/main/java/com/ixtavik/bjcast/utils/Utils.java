package com.ixtavik.bjcast.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class Utils {

    /**
     * The app's versionName from its package info.
     */
    public static String versionName(Context context) throws PackageManager.NameNotFoundException {
        // Flags 0 ask for basic package info only. The exception is passed to the caller.
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }

    /**
     * Converts px to sp with the display's font scale, rounded to the nearest whole sp.
     */
    public static int px2sp(Context context, float pxValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        // Adding 0.5 before the cast rounds to nearest for positive values: 31 px at scale 2.0 is
        // 15.5, giving 16.
        return (int) (pxValue / fontScale + 0.5f);
    }
}
