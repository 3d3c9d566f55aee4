package com.dalmeria.installer;

import android.view.View;

import com.dalmeria.common.util.PermissionUtils;

class StoragePermissionListener implements View.OnClickListener {

    final WelcomeActivity activity;

    StoragePermissionListener(WelcomeActivity activity) {
        this.activity = activity;
    }

    /**
     * Asks for both permissions together, and only when at least one is missing. If both are
     * granted, the click does nothing.
     */
    public void onClick(View v) {
        String[] permissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
        if (!PermissionUtils.hasPermissions(activity.context, permissions)) {
            activity.requestStoragePermissions(permissions);
        }
    }
}
