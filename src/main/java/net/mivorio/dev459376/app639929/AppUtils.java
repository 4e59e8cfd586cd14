/*
 * Looks up the label string ids of the application and of its activities through the package
 * manager, and turns an id into text.
 */
package net.mivorio.dev459376.app639929;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Names of the app and its screens, as string resource ids from the manifest.
 */
final class AppUtils {

    static int getNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The label resource of the named activity, 0 when it has none. */
    static int getActivityId(Context context, String className) {
        try {
            // Builds the component from this app's package and the given class name; flags 0 asks
            // for no extra metadata.
            return context.getPackageManager().getActivityInfo(new ComponentName(context, className), 0).labelRes;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown class name yields 0, which getName then turns into an empty string.
            return 0;
        }
    }

    /** "" for resource id 0. */
    static String getName(Context context, int resId) {
        return resId != 0 ? context.getString(resId) : "";
    }
}
