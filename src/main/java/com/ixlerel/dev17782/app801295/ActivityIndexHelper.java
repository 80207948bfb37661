package com.ixlerel.dev17782.app801295;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * Numbers the app's screens in the order the manifest declares them.
 */
final class ActivityIndexHelper {
    private ActivityIndexHelper() {
    }

    /** The index of the context's own screen, or -1 when the manifest does not declare it. */
    static int getIndex(Context ctx) {
        // Only the context's own class is looked up, so a screen that is not declared in the
        // manifest itself gets -1, even when it extends a declared one.
        ActivityInfo[] activities = getActivities(ctx);
        for (int i = 0; i < activities.length; i++) {
            if (activities[i].name.equals(ctx.getClass().getName())) return i;
        }
        return -1;
    }

    /** The label of the screen at the index; the app's name for an index that names none. */
    static String getTitle(Context ctx, int index) {
        ActivityInfo[] activities = getActivities(ctx);
        if (index < 0 || index >= activities.length) return ctx.getString(R.string.app_name);
        return activities[index].loadLabel(ctx.getPackageManager()).toString();
    }

    private static ActivityInfo[] getActivities(Context ctx) {
        try {
            ActivityInfo[] activities = ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            // A package listing no activities, or one the package manager cannot find, gives an
            // empty array, so getIndex returns -1 and getTitle falls back to the app's name.
            return activities != null ? activities : new ActivityInfo[0];
        } catch (PackageManager.NameNotFoundException e) {
            return new ActivityInfo[0];
        }
    }
}
