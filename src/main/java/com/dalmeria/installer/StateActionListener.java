/*
 * Click handler that acts on the activity's current state. In state 1 it begins setup, in state 3
 * it launches the game package, and in state 4 it starts ObbCopier with the activity's context as
 * progress listener, so that context must implement ProgressListener. In state 5 it prepares data,
 * installs the copied APK or finishes setup; any other state does nothing.
 */
package com.dalmeria.installer;

import android.view.View;

import com.dalmeria.installer.util.AppChecker;
import com.dalmeria.installer.util.AppLauncher;

class StateActionListener implements View.OnClickListener {

    final WelcomeActivity activity;

    StateActionListener(WelcomeActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        switch (this.activity.state) {
            case 1:
                this.activity.beginSetup();
                break;
            case 3:
                AppLauncher.launch(this.activity.context, this.activity.gamePackageName);
                break;
            case 4:
                ObbCopier.getInstance().setListener((ProgressListener) this.activity.context).startCopy(this.activity.context, this.activity.isCopyToExternalRoot());
                break;
            case 5:
                // Once data is ready, the APK is installed when forced, when copying does not
                // target the external root, or when the game is not installed; only an installed
                // game with root copying skips straight to finishing.
                if (!this.activity.dataReady) {
                    this.activity.prepare(true, true, true);
                } else if (this.activity.forceInstall || !this.activity.isCopyToExternalRoot() || !AppChecker.isInstalled(this.activity.context, this.activity.gamePackageName)) {
                    this.activity.installApk(this.activity.apkPath);
                } else {
                    this.activity.showTip(null);
                    this.activity.finishSetup();
                }
                break;
        }
    }
}
