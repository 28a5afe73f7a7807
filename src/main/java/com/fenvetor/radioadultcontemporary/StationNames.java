package com.fenvetor.radioadultcontemporary;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * Station names. A station is known by the string resource of its name: the label of its screen,
 * or the app's label where the screen has none.
 */
final class StationNames {
    private StationNames() {
    }

    /** The id of the station that the given screen plays. */
    static int getDefaultId(Context context) {
        int id = context.getApplicationInfo().labelRes;
        if (context instanceof Activity) {
            try {
                ActivityInfo info = context.getPackageManager()
                        .getActivityInfo(((Activity) context).getComponentName(), 0);
                if (info.labelRes != 0) {
                    id = info.labelRes;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // not in the manifest: the app's label
            }
        }
        return id;
    }

    static String getName(Context context, int id) {
        return context.getString(id);
    }
}
