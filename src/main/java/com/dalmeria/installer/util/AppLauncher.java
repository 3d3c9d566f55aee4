/*
 * Starts another app's launcher activity through PackageManager.
 */
package com.dalmeria.installer.util;

import android.content.Context;
import android.content.Intent;

public class AppLauncher {

    /**
     * 启动应用的入口 Activity，应用没有入口时什么都不做
     */
    public static void launch(Context context, String packageName) {
        // getLaunchIntentForPackage returns null when the package is absent or has no launcher
        // activity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            context.startActivity(intent);
        }
    }
}
