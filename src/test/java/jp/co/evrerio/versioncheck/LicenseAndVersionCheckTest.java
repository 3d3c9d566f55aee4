/*
 * Tests the licence check and the background version check, both of which refuse licensing in this
 * environment. drm and initCheck must both end in a refusal dialog with the same message.
 * BVCService and the boot broadcast must store the next check time in preferences and set a
 * wake-up alarm for BVCService at that time. The shared preference key and the five-to-ten-day
 * window tie the service and boot tests together: both read the saved time back and compare it
 * with the alarm's trigger time.
 */
package jp.co.evrerio.versioncheck;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import jp.co.evrerio.auplugin.LicenseCheck;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LicenseAndVersionCheckTest {
    /**
     * Preference key under which the next background check time is stored, in epoch milliseconds;
     * it must match the key the checked code writes.
     */
    static final String PREF_NEXT = "C2_PREF_BACKGROUND_VERSION_CHECK_MILLIS";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    static final long DAY = 24L * 60 * 60 * 1000;
    final Context app = RuntimeEnvironment.getApplication();

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** drm on a new activity: the spinner is gone when the refusal's dialog shows. */
    Activity drm() {
        // A fresh activity on each call. The first dialog shown is the spinner, which must be
        // dismissed by the time the refusal alert appears.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LicenseCheck.drm(activity, "GameManager");
        idle();
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return activity;
    }

    @Test
    public void drmRefusalShowsTheCodesAndFinishesTheActivity() {
        Activity activity = drm();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog shadow = shadowOf(dialog);
        assertEquals("ライセンス認証", shadow.getTitle().toString());
        assertEquals("ライセンス認証に失敗しました。\nERROR_CODE:0&2", shadow.getMessage().toString());
        assertEquals("終了", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Confirming the refusal must finish the activity and log nothing under the tag Unity. It
        // must also schedule no background check, so the preference stays absent rather than
        // holding zero.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getAll().get(PREF_NEXT));

        Activity other = drm();
        // Cancelling the dialog, not only pressing its button, also finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertTrue(other.isFinishing());
    }

    @Test
    public void initCheckHandsTheRefusalDialogUnshown() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog[] handed = new Dialog[1];
        // One-element arrays hold what the callback reports, since the lambda cannot assign to
        // locals. licensed starts as true, so reading false proves the callback ran.
        boolean[] licensed = {true};
        new BVCLicenseCheck(activity, new Handler(), (bCheck, d) -> {
            licensed[0] = bCheck;
            handed[0] = d;
        }).initCheck();
        idle();
        assertFalse(licensed[0]);
        // The dialog is handed over unshown. The test shows it itself and reads the text from the
        // standard AlertDialog message view.
        assertFalse(handed[0].isShowing());
        handed[0].show();
        assertEquals("ライセンス認証に失敗しました。\nERROR_CODE:0&2", ((TextView) handed[0].findViewById(android.R.id.message)).getText().toString());
    }

    ShadowAlarmManager.ScheduledAlarm nextAlarm() {
        // Every alarm checked here must wake the device at a wall-clock time and fire an intent
        // for BVCService.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        Intent target = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(BVCService.class.getName(), target.getComponent().getClassName());
        return alarm;
    }

    static void assertFiveToTenDaysFrom(long from, long at) {
        // Accepts from + 5 days up to from + 10 days plus one minute of slack; with from = 0 that
        // is 432,000,000 to 864,060,000 ms.
        assertTrue(at >= from + 5 * DAY && at <= from + 10 * DAY + 60_000);
    }

    long savedNext() {
        return PreferenceManager.getDefaultSharedPreferences(app).getLong(PREF_NEXT, 0);
    }

    @Test
    public void serviceRunsInTheForegroundStopsOnRefusalAndSetsTheNextAlarm() {
        // Taken before the service starts, so the alarm time must fall in the window measured from
        // this moment.
        long now = System.currentTimeMillis();
        ServiceController<BVCService> controller = Robolectric.buildService(BVCService.class, new Intent(app, BVCService.class)).create().startCommand(0, 1);
        Service service = controller.get();
        // The service must have posted a foreground notification and, after the refusal, stopped
        // itself within startCommand.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(shadowOf(service).isStoppedBySelf());
        long at = nextAlarm().getTriggerAtMs();
        assertFiveToTenDaysFrom(now, at);
        assertEquals(at, savedNext());
        controller.destroy();
    }

    /** As Android sends it, to the receivers that the manifest registers. */
    void boot() {
        // Robolectric delivers this broadcast to the receivers declared in the manifest; idling
        // runs them.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
    }

    @Test
    public void bootKeepsASavedTimeAheadAndReplacesAMissingOrPastOne() {
        long now = System.currentTimeMillis();
        boot();
        long first = savedNext();
        // With nothing saved, boot picks a time at least five days and ten minutes ahead, so the
        // window starts at now plus 600,000 ms.
        assertFiveToTenDaysFrom(now + 10 * 60_000, first);
        assertEquals(first, nextAlarm().getTriggerAtMs());

        long ahead = now + 3 * DAY;
        // A saved time three days ahead is kept unchanged, and the alarm is set for it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong(PREF_NEXT, ahead).commit();
        boot();
        assertEquals(ahead, savedNext());
        assertEquals(ahead, nextAlarm().getTriggerAtMs());

        // A saved time in the past is replaced by a new time within the window.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong(PREF_NEXT, now - DAY).commit();
        boot();
        assertFiveToTenDaysFrom(now + 10 * 60_000, savedNext());
        assertEquals(savedNext(), nextAlarm().getTriggerAtMs());
    }
}
