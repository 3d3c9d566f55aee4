/*
 * Exercises the installer screen under Robolectric against a hand-built source APK. It covers a
 * full copy, install and launch, a foreign package broadcast, permission denial and grant, a
 * stopped copy, an unreadable source, copying to the storage root, repeated setups, and the asset
 * index. setUp writes the zip and points the app's sourceDir at it, so the copier reads it as this
 * app's own APK. The copy runs off the main thread, so tests poll with await, which idles the main
 * looper to deliver the messages the copier posts.
 */
package com.dalmeria.installer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import net.lingala.zip4j.model.FileHeader;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    static final String GAME = "com.dalmeria.game";
    /**
     * setUp stores this payload as assets/infoplay, and the copy test expects the extracted APK to
     * match it byte for byte.
     */
    static final byte[] APK = new byte[40000];

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Application app;
    String pkg;

    /** A source APK with the game's APK, an OBB, an app data file and a file for the storage root. */
    @Before
    public void setUp() throws Exception {
        // Gives the external storage and external app directories real paths for the copy to write
        // into.
        ShadowEnvironment.addExternalDir("sdcard");
        app = RuntimeEnvironment.getApplication();
        pkg = app.getPackageName();
        Arrays.fill(APK, (byte) 7);
        File source = tmp.newFile("source.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(source))) {
            put(zip, "assets/infoplay", APK);
            put(zip, "assets/sdcard/Android/obb/" + pkg + "/main.1.obb", "obb".getBytes());
            put(zip, "assets/sdcard/Android/data/" + pkg + "/files/save.dat", "save".getBytes());
            put(zip, "assets/sdcard/Game/readme.txt", "root".getBytes());
            // Lies outside assets/sdcard, so it is neither copied nor indexed, which leaves the
            // index at three entries.
            put(zip, "assets/other.txt", "x".getBytes());
        }
        // Redirects the app's own APK path to the generated zip.
        app.getApplicationInfo().sourceDir = source.getPath();
    }

    static void put(ZipOutputStream zip, String name, byte[] data) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about 10 seconds. Each idle delivers what the copy
        // thread has posted, and the final assert fails with "timed out" if done never holds.
        for (int n = 0; n < 1000 && !done.getAsBoolean(); n++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    WelcomeActivity start(Class<? extends WelcomeActivity> type, boolean granted) {
        // Permissions are fixed before building, because setup drives the activity through create,
        // start and resume at once.
        if (granted) shadowOf(app).grantPermissions(WelcomeActivity.STORAGE_PERMISSIONS);
        else shadowOf(app).denyPermissions(WelcomeActivity.STORAGE_PERMISSIONS);
        return Robolectric.buildActivity(type).setup().get();
    }

    static void click(WelcomeActivity a) {
        a.findViewById(a.resId("button_action", "id")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String tip(WelcomeActivity a) {
        return ((TextView) a.findViewById(a.resId("text_tip", "id"))).getText().toString();
    }

    /**
     * Registers the game with a MAIN/LAUNCHER activity, so both the installed check and the
     * launch-intent lookup find it.
     */
    void installGame() {
        PackageInfo info = new PackageInfo();
        info.packageName = GAME;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(GAME, GAME + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    @Test
    public void copiesInstallsAndLaunchesTheGame() throws Exception {
        WelcomeActivity a = start(WelcomeActivity.class, true);
        assertEquals(1, a.state);
        assertEquals("开始安装", ((Button) a.findViewById(a.resId("button_action", "id"))).getText().toString());

        // Once the click returns the copy has started (state 2), and it runs on until await sees
        // another state.
        click(a);
        assertEquals(2, a.state);
        await(() -> a.state != 2);
        assertEquals(5, a.state);
        assertTrue(a.dataReady);
        assertArrayEquals(APK, Files.readAllBytes(new File(a.apkPath).toPath()));
        assertEquals("obb", new String(Files.readAllBytes(new File(a.getObbDir(), "main.1.obb").toPath())));
        // getExternalFilesDir("files") ends in files/files, so two parents reach the app's
        // external data directory, where the Android/data/<pkg> entries land.
        File dataDir = a.getExternalFilesDir("files").getParentFile().getParentFile();
        assertEquals("save", new String(Files.readAllBytes(new File(dataDir, "files/save.dat").toPath())));
        // Entries under assets/sdcard that sit outside Android/ land relative to the external
        // storage root.
        File root = Environment.getExternalStorageDirectory();
        assertEquals("root", new String(Files.readAllBytes(new File(root, "Game/readme.txt").toPath())));
        assertEquals(ObbCopier.getInstance().totalSize, Long.parseLong(ApkSizes.getITotalSize()));
        // 40000 APK bytes plus "obb" (3), "save" (4) and "root" (4) make 40011; other.txt is not
        // counted.
        assertEquals(APK.length + 3 + 4 + 4, ObbCopier.getInstance().copiedSize);

        // At state 5 the click opens ACTION_VIEW on the copied APK's path.
        click(a);
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(a.apkPath, install.getData().getPath());
        assertTrue(a.installing);

        installGame();
        // The broadcast naming the game moves the screen to state 3 and clears installing.
        a.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + GAME)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, a.state);
        assertFalse(a.installing);
        assertEquals("您已成功安装游戏，祝您游戏愉快~", tip(a));

        // At state 3 the click launches the game's launcher activity.
        click(a);
        assertEquals(GAME, shadowOf(a).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void packageBroadcastOfAnotherAppIsIgnored() {
        WelcomeActivity a = start(WelcomeActivity.class, true);
        a.installing = true;
        // A broadcast naming another package changes neither the state nor installing.
        a.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.other.app")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, a.state);
        assertTrue(a.installing);
    }

    @Test
    public void missingPermissionIsAskedForAndTheCopyGoesOnWhenGranted() throws Exception {
        WelcomeActivity a = start(WelcomeActivity.class, false);
        a.findViewById(a.resId("button_permission", "id")).performClick();
        assertArrayEquals(WelcomeActivity.STORAGE_PERMISSIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions);

        // The host answers the request at once, refused.
        click(a);
        assertEquals(1, a.state);
        assertEquals("没有存储权限，无法拷贝游戏数据", tip(a));

        shadowOf(app).grantPermissions(WelcomeActivity.STORAGE_PERMISSIONS);
        // Called by hand with the permission now granted. State 1 with no data ready resumes the
        // copy without asking again.
        a.onRequestPermissionsResult(1, WelcomeActivity.STORAGE_PERMISSIONS, new int[]{0, 0});
        await(() -> a.state != 2);
        assertEquals(5, a.state);
    }

    @Test
    public void stoppedCopyEndsWithoutAPathAndIsReadyToCopyAgain() throws Exception {
        WelcomeActivity a = start(WelcomeActivity.class, true);
        a.updateState(4);
        ObbCopier.getInstance().setListener(new ProgressListener() {
            public void onCopyStart(long totalSize) {
                a.onCopyStart(totalSize);
                // Stopping inside onCopyStart ends the copy with an empty path, so the screen
                // returns to 4 with no data and no path.
                ObbCopier.getInstance().stopCopy();
            }
            public void onCopyProgress(long copiedSize, long totalSize) { a.onCopyProgress(copiedSize, totalSize); }
            public void onCopyEnd(String apkPath) { a.onCopyEnd(apkPath); }
            public void onCopyError() { a.onCopyError(); }
        }).startCopy(a, false);
        assertEquals(2, a.state);
        await(() -> a.state != 2);
        assertEquals(4, a.state);
        assertFalse(a.dataReady);
        assertNull(a.apkPath);
    }

    @Test
    public void brokenSourceReportsAnErrorAndIsReadyToCopyAgain() throws Exception {
        File broken = tmp.newFile("broken.apk");
        // Text that is not a zip makes the copy fail. The error message resets copying and returns
        // the screen to state 4.
        Files.write(broken.toPath(), "not a zip archive, only some text".getBytes());
        app.getApplicationInfo().sourceDir = broken.getPath();
        WelcomeActivity a = start(WelcomeActivity.class, true);
        click(a);
        await(() -> a.state != 2);
        assertEquals(4, a.state);
        assertEquals("拷贝游戏数据失败，请检查存储空间后重试", tip(a));
        assertFalse(ObbCopier.getInstance().copying);
    }

    /**
     * Forces root copying without changing a resource.
     */
    public static class RootCopyActivity extends WelcomeActivity {
        @Override
        boolean isCopyToExternalRoot() {
            return true;
        }
    }

    @Test
    public void copyToTheStorageRootKeepsTheWholePath() throws Exception {
        WelcomeActivity a = start(RootCopyActivity.class, true);
        click(a);
        await(() -> a.state != 2);
        File root = Environment.getExternalStorageDirectory();
        // In root mode the whole Android/obb and Android/data paths are rebuilt under the storage
        // root instead of the app's own directories.
        assertTrue(new File(root, "Android/obb/" + pkg + "/main.1.obb").exists());
        assertTrue(new File(root, "Android/data/" + pkg + "/files/save.dat").exists());
    }

    @Test
    public void readyDataInstallsOrFinishesAndMissingDataIsCopiedAgain() throws Exception {
        WelcomeActivity a = start(RootCopyActivity.class, true);
        // State 5 without dataReady means the data must be copied again, so this click starts a
        // copy.
        a.updateState(5);
        click(a);
        await(() -> a.state != 2);
        assertTrue(a.dataReady);

        click(a);
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());

        installGame();
        // The tip is set first, so the check below shows that finishing clears it.
        a.showTip("x");
        click(a);
        // With the game installed and forceInstall off, the click starts nothing and finishes the
        // activity.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(a.isFinishing());
        assertEquals("", tip(a));

        // With forceInstall set, the same click installs again.
        a.forceInstall = true;
        click(a);
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void indexSdcardAssetsMapsFileNamesToTheirEntries() throws Exception {
        // Keys are file names without folders. Values are zip4j FileHeaders that carry the full
        // entry path.
        Map map = ObbCopier.indexSdcardAssets(app);
        assertEquals(3, map.size());
        assertEquals("assets/sdcard/Game/readme.txt", ((FileHeader) map.get("readme.txt")).getFileName());
        assertTrue(map.containsKey("main.1.obb"));
        assertTrue(map.containsKey("save.dat"));
    }
}
