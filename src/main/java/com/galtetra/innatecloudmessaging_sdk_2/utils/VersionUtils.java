/*
 * One static lookup of this app's own versionCode through the PackageManager.
 */
package com.galtetra.innatecloudmessaging_sdk_2.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class VersionUtils {

    /**
     * The app's version code from its manifest, or 0 when the package can't be read.
     */
    public static int getAppVersion(Context context) {
        try {
            // Flags 0 request no extra sections of the package info, since only versionCode is
            // read.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
