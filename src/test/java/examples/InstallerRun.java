/*
 * Drives the installer's welcome screen from start to finish under Robolectric and prints each
 * state instead of asserting. It builds a zip to serve as the app's own source APK, points the
 * application's sourceDir at it and grants storage permissions, all before the activity starts. It
 * then presses the single action button three times: once to start the copy, once to hand off to
 * the system installer, and once, after faking the game's install, to launch it. The helpers view,
 * button, press and show all read the shared screen field, so they work only after the activity is
 * built.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmeria.installer.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Starts the installer screen on a source APK that it makes, and walks it as a user would.
 * Run: mvn -q test -Dtest=InstallerRun
 */
@RunWith(RobolectricTestRunner.class)
public class InstallerRun {
    /**
     * Package name of the game; the install faked below registers it with a launcher activity,
     * which the third press is expected to start.
     */
    static final String GAME = "com.dalmeria.game";
    /**
     * The activity under test; it is set once in run and read by every helper.
     */
    Activity screen;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String pkg = app.getPackageName();
        // Gives the shadow environment an external storage directory, which the copy writes into
        // and which is walked after it.
        ShadowEnvironment.addExternalDir("sdcard");
        File source = File.createTempFile("installer", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(source))) {
            put(zip, "assets/infoplay", new byte[300_000]);
            // Entry paths are built from the running app's own package name, so the OBB and data
            // entries match that package's directories.
            put(zip, "assets/sdcard/Android/obb/" + pkg + "/main.1." + pkg + ".obb", new byte[50_000]);
            put(zip, "assets/sdcard/Android/data/" + pkg + "/files/config.json", "{}".getBytes());
            put(zip, "assets/sdcard/GameData/readme.txt", "hello".getBytes());
        }
        // Points the application at the temporary zip, so anything the installer reads from its
        // source APK comes from these entries.
        app.getApplicationInfo().sourceDir = source.getPath();
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");

        screen = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        show("started");
        press();
        show("pressed begin");
        // Polls while the button still shows this text. Each pass sleeps and then idles the main
        // looper, because work posted to the main thread, including the button's change of text,
        // runs only when the test idles it.
        while (button().getText().toString().equals("正在拷贝…")) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        show("copy ended");
        // Walks from the parent of the external storage directory, so files written beside it as
        // well as inside it are listed with their sizes.
        try (Stream<java.nio.file.Path> files = Files.walk(Environment.getExternalStorageDirectory().getParentFile().toPath())) {
            files.filter(Files::isRegularFile).forEach(f -> System.out.println("  copied: " + f + " (" + f.toFile().length() + " bytes)"));
        }

        press();
        // The second press is expected to start an activity; the intent's action, data and MIME
        // type show how the APK was handed to the system installer.
        Intent install = shadowOf(screen).getNextStartedActivity();
        System.out.println("  system installer: " + install.getAction() + " " + install.getData() + " " + install.getType());
        show("pressed install");

        // Fakes the game's install: a package, a main activity with a MAIN/LAUNCHER filter so that
        // a launch intent resolves to it, and the PACKAGE_ADDED broadcast, which is delivered only
        // when the looper idles below.
        PackageInfo info = new PackageInfo();
        info.packageName = GAME;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(GAME, GAME + ".MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + GAME)));
        shadowOf(Looper.getMainLooper()).idle();
        show("game installed");

        press();
        System.out.println("  launched: " + shadowOf(screen).getNextStartedActivity().getComponent());
    }

    /**
     * Each putNextEntry closes the previous entry, and closing the stream in run finishes the last
     * one, so put never closes an entry itself.
     */
    static void put(ZipOutputStream zip, String name, byte[] data) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
    }

    <T> T view(String name) {
        // Looks the id up by resource name at run time; the cast is unchecked, so a wrong view
        // type fails only where the result is assigned.
        return (T) screen.findViewById(screen.getResources().getIdentifier(name, "id", screen.getPackageName()));
    }

    Button button() {
        return view("button_action");
    }

    void press() {
        button().performClick();
        // Idles after the click so that the work the click posts has run before show reads the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void show(String step) {
        ProgressBar progress = view("progress_copy");
        // The progress bar reports its value only if it and all its parents are visible; otherwise
        // "hidden" is printed.
        System.out.println(step + ": button [" + button().getText() + "] tip [" + ((TextView) view("text_tip")).getText()
                + "] progress " + (progress.isShown() ? progress.getProgress() + "%" : "hidden"));
    }
}
