/*
 * Turns an index into a screen title: the array entry is read as a class name inside the app's
 * package, and that activity's manifest label is returned, or else the application label.
 */
package com.music.BadshahSongs;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The label of the activity at an index of activity_000_classes, or the app's name.
 */
final class ActivityNames {
    private ActivityNames() {
    }

    static String getName(final Context context, final int index) {
        final String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        final PackageManager packageManager = context.getPackageManager();
        // An index outside the array, negative included, skips the lookup and gets the app's label
        // instead of throwing.
        if (index >= 0 && index < classes.length) {
            try {
                return packageManager.getActivityInfo(new ComponentName(context.getPackageName(),
                        context.getPackageName() + "." + classes[index]), 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // falls back to the app's name
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
