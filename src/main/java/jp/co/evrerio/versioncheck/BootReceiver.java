/*
 * Re-arms the background version-check alarm when the device finishes booting.
 */
package jp.co.evrerio.versioncheck;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * アラームは再起動で消えるため、起動完了時にバックグラウンドチェックのアラームを再設定する。
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Comparing from the constant's side avoids a NullPointerException when the intent has no
        // action.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            BVCUtils.setAlarmBackgroundCheckBoot(context);
        }
    }
}
