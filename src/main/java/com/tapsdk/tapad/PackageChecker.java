/*
 * Checks whether a package is installed by looking it up through PackageManager.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PackageChecker {

    /**
     * 包是否已安装在设备上
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // An unknown package throws NameNotFoundException, which becomes false, while other
            // exceptions propagate. On newer Android, package visibility rules can also make an
            // installed package look absent.
            return context.getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
