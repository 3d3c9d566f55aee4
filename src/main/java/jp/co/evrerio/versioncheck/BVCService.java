/*
 * Runs the background license check as a short-lived service. Each start recreates the
 * BVCLicenseCheck in Context mode, schedules the next alarm right away and stops the service as
 * soon as checkEnd reports, whatever the outcome. On API 26 and later it first enters the
 * foreground with a minimal-importance notification.
 */
package jp.co.evrerio.versioncheck;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

public class BVCService extends Service {
    private final int NOTIF_ID = 12001;
    private static final String TAG = "BVCService";
    private BVCLicenseCheck mLicenseCheck;

    private static final String NOTIF_CH_ID = "NOTIF_BVC_CH";
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(Build.VERSION.SDK_INT >= 26) {
            startInForeground();
        }
        // The Handler binds to the thread that calls onStartCommand, so the check result is
        // handled on that thread.
        final Handler handler = new Handler();
        mLicenseCheck = new BVCLicenseCheck(this, handler, new BVCLicenseCheck.LicenseCheckCallBack() {
            @Override
            public void checkEnd(boolean b, Dialog d) {
                // The result is ignored and any outcome stops the service, which leads to
                // onDestroy unbinding the client.
                stopSelf();
            }
        });
        mLicenseCheck.bvcCheck();
        // The next run is scheduled before the check result arrives, so a failed or slow check
        // still leaves an alarm set.
        BVCUtils.setAlarmBackgroundCheck(getApplicationContext());
        // If the service is killed it is not restarted; the next run depends on the alarm set
        // above.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The null check covers a destroy with no prior start, since unbind needs a client that
        // exists.
        if(mLicenseCheck != null) {
            mLicenseCheck.unbind();
            mLicenseCheck = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Any exception while building the channel, notification or launch intent is only printed, and
     * the check goes on anyway.
     */
    private void startInForeground() {
        try {
            PendingIntent launchIntent =
                    PendingIntent.getActivity(this, 0, BVCUtils.getLaunchIntent(this), 0);
            Notification.Builder builder = new Notification.Builder(this, NOTIF_CH_ID);
            builder.setSmallIcon(android.R.drawable.ic_dialog_alert)
                    .setContentText("最新版のアプリバージョンを確認しています。")
                    .setContentIntent(launchIntent);
            NotificationChannel notificationChannel = new NotificationChannel(NOTIF_CH_ID,
                    "バージョンチェック",
                    NotificationManager.IMPORTANCE_MIN);
            notificationChannel.setDescription("最新版のアプリバージョンを確認します。");
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if(nm != null) {
                nm.createNotificationChannel(notificationChannel);
            }
            startForeground(NOTIF_ID, builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
