/*
 * Checks a list of permissions against the current process or its caller.
 */
package com.dalmeria.common.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtils {

    /**
     * 所有权限都已授予时返回 true
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        // Stops at the first permission not granted, so an empty array returns true.
        for (String permission : permissions) {
            if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
