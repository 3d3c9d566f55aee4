/*
 * Broadcast receiver tied to a WelcomeActivity that reacts only to broadcasts about the activity's
 * gamePackageName. When that package is added, it clears the activity's installing flag, shows a
 * success tip and moves the activity to state 3, which StateActionListener treats as "launch the
 * game".
 */
package com.dalmeria.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dalmeria.common.util.Logger;

public class PackageReceiver extends BroadcastReceiver{
    final WelcomeActivity activity;

    public PackageReceiver(WelcomeActivity activity){
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.log("InstallerActivity", "PackageReceiver action:" + action);
        Uri uri=intent.getData();
        // A package broadcast carries a package: URI whose scheme-specific part is the package
        // name.
        String packageName = uri.getSchemeSpecificPart();
        Logger.log("InstallerActivity", "PackageReceiver packageName:" + packageName);
        if (!packageName.equals(activity.gamePackageName)) return;
        if (Intent.ACTION_PACKAGE_ADDED.equals(action)) { //安装完成
            activity.installing = false;
            activity.showTip("您已成功安装游戏，祝您游戏愉快~");
            activity.updateState(3);
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) { //移除应用
        } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) { //替换应用

        }

    }
}
