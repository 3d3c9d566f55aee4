/*
 * Tests the daily user-check service against a local CheckServer. The server's URL is put in the
 * default preferences before each test, and the server is stopped after it. Each test starts the
 * service the way Android does and waits for it to stop itself, then checks the stored key, the
 * server's list of reports and the last-sent date. Together the tests pin down when a key is
 * stored, that a report goes out at most once a day, and that nothing is stored for a refused key,
 * a stopped server or no network.
 */
package jp.co.evrerio.auplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import checkserver.CheckServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UUCheckServiceTest {
    /**
     * The application context and its default preferences are where the service keeps its key and
     * its last-sent date.
     */
    final Context app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    CheckServer server;

    @Before
    public void setUp() throws Exception {
        server = CheckServer.start(0);
        prefs.edit().putString(UUCheckUtils.PREF_UUCHECK_SERVER, server.url()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the service as Android does and waits until it stops itself. */
    void startService() throws InterruptedException {
        UUCheckService service = Robolectric.buildService(UUCheckService.class, new Intent(app, UUCheckService.class))
                .create().startCommand(0, 1).get();
        // Polls at most 500 times with 10 ms sleeps, about five seconds in all, then fails if the
        // service has still not stopped itself.
        for (int n = 0; n < 500 && !shadowOf(service).isStoppedBySelf(); n++) {
            Thread.sleep(10);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    static String today() {
        // Matches the yyyyMMdd value asserted below. The date uses the JVM's default time zone,
        // since a locale does not set a zone.
        return new SimpleDateFormat("yyyyMMdd", Locale.JAPAN).format(new Date());
    }

    @Test
    public void firstStartStoresAKeyThenReportsOnceADay() throws Exception {
        // First start: a well-formed key is stored but nothing is sent yet.
        startService();
        String key = UUCheckUtils.getUUKey(app);
        assertTrue(UUCheckUtils.isUUKeyCorrect(key));
        assertTrue(server.runs.isEmpty());
        assertFalse(UUCheckUtils.isSendUUKeyExecutedToday(app));

        startService();
        assertEquals(1, server.runs.size());
        // A report reaches the server as the package name, a space, then the key.
        assertEquals(app.getPackageName() + " " + key, server.runs.get(0));
        assertEquals(today(), prefs.getString(UUCheckUtils.PREF_SEND_UUKEY_LAST_DATE, null));

        // A third start on the same day sends no second report.
        startService();
        assertEquals(1, server.runs.size());

        // A past date makes the once-a-day check pass again, so the next start reports a second
        // time.
        prefs.edit().putString(UUCheckUtils.PREF_SEND_UUKEY_LAST_DATE, "20000101").commit();
        startService();
        assertEquals(2, server.runs.size());
    }

    @Test
    public void malformedKeyIsReplaced() throws Exception {
        // This key has 32 characters but upper-case letters, so isUUKeyCorrect rejects it; the
        // service replaces it and sends nothing on this start.
        UUCheckUtils.setUUKey(app, "ABCDEFGHIJKLMNOPQRSTUVWXYZ012345");
        startService();
        String key = UUCheckUtils.getUUKey(app);
        assertTrue(UUCheckUtils.isUUKeyCorrect(key));
        assertTrue(server.runs.isEmpty());
    }

    @Test
    public void refusedOrUnansweredRequestsStoreNothing() throws Exception {
        // A well-formed key for which the server records no report; nothing is marked as sent
        // today.
        UUCheckUtils.setUUKey(app, "0123456789abcdef0123456789abcdef");
        startService();
        assertTrue(server.runs.isEmpty());
        assertFalse(UUCheckUtils.isSendUUKeyExecutedToday(app));

        // With the server stopped and no key set, the failed request leaves the key unset.
        server.stop();
        UUCheckUtils.setUUKey(app, null);
        startService();
        assertNull(UUCheckUtils.getUUKey(app));
    }

    @Test
    public void noNetworkMakesNoRequest() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the service makes no request and stores no key.
        shadowOf(cm).setActiveNetworkInfo(null);
        startService();
        assertNull(UUCheckUtils.getUUKey(app));
    }

    @Test
    public void keyMustBe32LowercaseLettersOrDigits() {
        // A valid key has exactly 32 characters, each a lowercase letter or digit. Thirty-one
        // characters, a hyphen or null all fail.
        assertTrue(UUCheckUtils.isUUKeyCorrect("0123456789abcdefghijklmnopqrstuv"));
        assertFalse(UUCheckUtils.isUUKeyCorrect("0123456789abcdefghijklmnopqrstu"));
        assertFalse(UUCheckUtils.isUUKeyCorrect("0123456789abcdefghijklmnopqrstu-"));
        assertFalse(UUCheckUtils.isUUKeyCorrect(null));
    }

    @Test
    public void isExistAppAsksThePackageManager() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.installed";
        // The package is installed through the shadow package manager, so isExistApp finds it; an
        // unknown name gives false.
        shadowOf(app.getPackageManager()).installPackage(info);
        assertTrue(UUCheckService.isExistApp("com.example.installed", app.getPackageManager()));
        assertFalse(UUCheckService.isExistApp("com.example.missing", app.getPackageManager()));
    }
}
