/*
 * Two static helpers: one asks the package manager whether a package is installed, the other ends
 * this app's own process at once.
 */
package com.moogle.gwjniutils.gwcoreutils.apk;

import android.content.Context;
import android.content.pm.PackageManager;

public class GWApkUtils {

    public static boolean isAppOnDevice(Context context, String packageName) {
        try {
            // Only a thrown NameNotFoundException means absence; the returned info is never looked
            // at.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Ends this app's process. */
    public static void execApplicationQuit() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
