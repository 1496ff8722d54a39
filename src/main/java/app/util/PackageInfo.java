/*
 * Two static lookups on the given Context: the package name as it is, and the application label
 * loaded through the package manager as text.
 */
package app.util;

import android.content.Context;

/** The app's own package name and label. */
public final class PackageInfo {
    private PackageInfo() {
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
