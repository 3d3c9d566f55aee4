/*
 * Schedules BVCService through AlarmManager at a random point 5 to 10 days ahead and keeps that
 * time in the default SharedPreferences. setAlarmBackgroundCheck always picks a new time.
 * setAlarmBackgroundCheckBoot reuses the stored time unless it is missing or due within ten
 * minutes. Both go through setAlarm, which reuses a single PendingIntent. getLaunchIntent supplies
 * the notification's tap target for BVCService.
 */
package jp.co.evrerio.versioncheck;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;

/**
 * バージョンチェックの周期などを制御する。
 * 現在は5～10日後のランダムな日
 */
public class BVCUtils {

    /** 次回バージョンチェック時間の保存キー */
    private static final String PREF_BACKGROUND_VERSION_CHECK_MILLIS = "C2_PREF_BACKGROUND_VERSION_CHECK_MILLIS";

    /**
     * 次回のバージョンチェック時間の設定
     * @param context context
     * @param nextCheckMillis 次回チェック時間（ミリ秒）
     */
    private static void setNextBackgroundCheckMillis(Context context, long nextCheckMillis) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sPref.edit();
        // commit writes synchronously, so the time is stored before the caller continues.
        editor.putLong(PREF_BACKGROUND_VERSION_CHECK_MILLIS, nextCheckMillis).commit();
    }

    /**
     * 次回のバージョンチェック時間の取得
     * @param context context
     * @return 次回チェック時間（ミリ秒）未定の場合は0
     */
    private static long getNextBackgroundCheckMillis(Context context) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        // The default of 0 means nothing has been scheduled, and the boot path treats it as
        // overdue because 0 is below any current time plus ten minutes.
        return sPref.getLong(PREF_BACKGROUND_VERSION_CHECK_MILLIS, 0);
    }

    /**
     * 次回のバージョンアップチェック時間をランダムに設定し、アラーム設定を行う。
     * @param context context
     */
    public static void setAlarmBackgroundCheck(Context context) {
        // 次回のチェックをランダムな時間に
        Calendar nextCalendar = Calendar.getInstance();
        nextCalendar.setTimeInMillis(System.currentTimeMillis());
        // Math.random() is in [0,1), so times 6 gives [0,6), which truncates to 0..5; adding 5
        // gives 5..10 days. For example, 0.999 becomes 5.994, then 5, then 10.
        int randomDayInt = 5+(int)(Math.random()*6);
        nextCalendar.add(Calendar.DAY_OF_MONTH, randomDayInt);
        long nextMillis = nextCalendar.getTimeInMillis();

        // アラーム設定と次回チェック時間の保存
        setAlarm(context, nextMillis);
        setNextBackgroundCheckMillis(context, nextMillis);
    }

    /**
     * 起動時用のアラームの設定を行う。
     */
    static void setAlarmBackgroundCheckBoot(Context context) {
        Calendar nowCalendar = Calendar.getInstance();
        nowCalendar.setTimeInMillis(System.currentTimeMillis());
        long nextMillis = getNextBackgroundCheckMillis(context);
        // 次回チェック時間が10分後以前の時、チェックが途切れたとみなす
        nowCalendar.add(Calendar.MINUTE, 10);
        // nowCalendar has already moved ten minutes ahead, so a regenerated time lies 5 to 10 days
        // plus ten minutes from now; a stored time still more than ten minutes away is re-armed as
        // it is.
        if(nextMillis <= nowCalendar.getTimeInMillis()) {
            // 5日～10日後にチェックする
            int randomDayInt = 5+(int)(Math.random()*6);
            nowCalendar.add(Calendar.DAY_OF_MONTH, randomDayInt);
            nextMillis = nowCalendar.getTimeInMillis();

            // 保存
            setNextBackgroundCheckMillis(context, nextMillis);
        }
        setAlarm(context, nextMillis);
    }

    /**
     * 次回チェック時間を設定しBVCServiceを起動予約
     * @param context context
     * @param timeInMillis 設定時間
     */
    private static void setAlarm(Context context, long timeInMillis) {
        Intent intent = new Intent(context, BVCService.class);
        // Request code 0 with the same service intent returns the same PendingIntent each time, so
        // am.set replaces any earlier alarm instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device; on newer platforms set may deliver
        // the alarm later than requested.
        am.set(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
    }

    /**
     * Copies only the component of the package's launch intent into a fresh MAIN/LAUNCHER intent;
     * if no launch intent exists, getComponent throws, and null is returned.
     */
    static Intent getLaunchIntent(Context context) {
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            ComponentName componentName = intent.getComponent();
            Intent launchIntent = new Intent();
            launchIntent.setAction(Intent.ACTION_MAIN);
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            launchIntent.setComponent(componentName);
            // NEW_TASK is added because the intent is started from a notification rather than from
            // inside an activity.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            return launchIntent;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
