package com.valbevan.service.kbdrmsrv;

import android.app.Activity;
import android.content.pm.PackageManager;

public class KBDRMService {

    /** This app's own version code, from its PackageInfo. */
    public static String getVersionCode(Activity activity) throws PackageManager.NameNotFoundException {
        return String.valueOf(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode);
    }
}
