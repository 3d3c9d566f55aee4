/*
 * Click handler that asks the activity to request WelcomeActivity.STORAGE_PERMISSIONS, doing
 * nothing when PermissionUtils reports them already held.
 */
package com.dalmeria.installer;

import android.view.View;

import com.dalmeria.common.util.PermissionUtils;

class StoragePermissionListener implements View.OnClickListener {

    final WelcomeActivity activity;

    StoragePermissionListener(WelcomeActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        if (!PermissionUtils.hasPermissions(activity.context, WelcomeActivity.STORAGE_PERMISSIONS)) {
            activity.requestStoragePermissions(WelcomeActivity.STORAGE_PERMISSIONS);
        }
    }
}
