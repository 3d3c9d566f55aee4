/*
 * Reports whether a package is installed by asking PackageManager for its info.
 */
package com.dalmeria.installer.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppChecker {

    /**
     * 应用是否已安装
     */
    public static boolean isInstalled(Context context, String packageName) {
        try {
            // Flags 0 asks for no extra details. A missing package throws NameNotFoundException
            // instead of returning null.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
