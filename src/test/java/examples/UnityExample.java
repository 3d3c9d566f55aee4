/*
 * Runs the game's Java plug-ins one after another inside a single Robolectric activity and prints
 * what they do, with Android logging sent to standard output. The activity is stored in
 * UnityPlayer.currentActivity before any plug-in is called. The steps run in a fixed order: movie
 * playback through Facade, reward-ad calls and a su check, two starts of the daily check service
 * against a local CheckServer, the music player, visualizer, decoder and library, and last the au
 * Market licence check. Shadows stand in for media playback, codecs, the visualizer and the media
 * store. Callback interfaces are met with dynamic proxies, and private fields are read by
 * reflection.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import checkserver.CheckServer;

import com.dorreza.movietexture.Facade;
import com.torveria.musiverse.MediaDecoder;
import com.torveria.musiverse.MusicPlayer;
import com.torveria.musiverse.MusicRetriever;
import com.unity3d.player.UnityPlayer;

import jp.co.evrerio.auplugin.LicenseCheck;
import jp.co.evrerio.auplugin.UUCheckService;
import jp.co.evrerio.auplugin.UUCheckUtils;

import net.talveren.reward.sdk.roottools.RootChecker;
import net.talveren.reward.sdk.unity.GreeAdsRewardBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Unity's part, and no more: an activity for the game, logcat on stdout, and the plug-ins called
 * the way a game script calls them (through JNI, which sees past Java's access rules, and with
 * AndroidJavaProxy for the callback interfaces). Run: mvn -q test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    /**
     * The one activity that every step passes to the plug-ins; its resources are also searched by
     * name for the full-screen overlay's views.
     */
    Activity activity;

    @Test
    public void run() throws Exception {
        // Sends every log line, including those tagged Unity that the licence step counts, to
        // standard output.
        ShadowLog.stream = System.out;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before any plug-in runs, so every step sees the same activity there.
        UnityPlayer.currentActivity = activity;
        movie();
        rewardAdsAndRootCheck();
        dailyUserCheck();
        music();
        licence();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void step(String what) {
        System.out.println("\n=== " + what);
    }

    void movie() throws Exception {
        step("movie texture");
        // Every media source gets a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Facade facade = new Facade();
        facade.SetListener("MoviePlayer", "OnNativeMessage");
        facade.SetLog("OnNativeLog", false);
        // The number 7 is the handle for this player in every later call; 8 is used for the
        // full-screen one.
        facade.BindTexture(7);
        facade.LoadAsync(7, "movie.mp4");
        // Idles so that work posted by LoadAsync can run before Play is called.
        idle();
        facade.Play(7);
        facade.UpdateRenderObject(7);
        facade.Pause(7);
        System.out.println("paused: " + facade.IsPaused(7));
        facade.Resume(7);
        System.out.println("playing: " + facade.IsPlaying(7) + ", duration " + facade.GetDuration(7));
        facade.Stop(7);

        step("full-screen movie");
        facade.BindFullScreen(8);
        idle();
        facade.LoadAsync(8, "movie.mp4");
        // Waits for the load of handle 8 to finish, seen as a non-zero duration (1000 ms from the
        // provider above), idling between polls so posted work runs; there is no timeout.
        while (facade.GetDuration(8) == 0) { Thread.sleep(10); idle(); }
        facade.Play(8);
        facade.SetSubtitle(8, "字幕 / subtitle");
        idle();
        // Finds the stop button by resource name and clicks it. The next line prints whether the
        // full-screen surface view has left the activity's view tree and whether handle 8 still
        // plays.
        activity.findViewById(activity.getResources().getIdentifier("imageButton_Stop", "id", activity.getPackageName())).performClick();
        System.out.println("overlay gone: " + (activity.findViewById(activity.getResources().getIdentifier("surfaceView_FullScreen", "id", activity.getPackageName())) == null) + ", playing: " + facade.IsPlaying(8));
    }

    void rewardAdsAndRootCheck() {
        step("reward ads and root check");
        // Three calls that differ only in the fifth argument (1, 3, then 2), with a null last
        // argument in the third call; their outcome shows only in the log.
        GreeAdsRewardBridge.showInterstitialForUnity(activity, 100, "ad-id", 1, 1, "RewardManager");
        GreeAdsRewardBridge.showInterstitialForUnity(activity, 100, "ad-id", 1, 3, "RewardManager");
        GreeAdsRewardBridge.showInterstitialForUnity(activity, 100, "ad-id", 1, 2, null);
        System.out.println("su found: " + RootChecker.hasSuBinary());
    }

    void dailyUserCheck() throws Exception {
        step("daily user check");
        // The local server's URL is stored under the check-server preference, so the service
        // reports to it. Its runs list records each report it receives.
        CheckServer server = CheckServer.start(0);
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(UUCheckUtils.PREF_UUCHECK_SERVER, server.url()).commit();
        // Two starts in a row. As the service test asserts, the first only stores a key and the
        // second sends one report and records today's date, so runs goes from empty to one entry.
        for (int run = 1; run <= 2; run++) {
            UUCheckService service = Robolectric.buildService(UUCheckService.class, new Intent(activity, UUCheckService.class)).create().startCommand(0, run).get();
            while (!shadowOf(service).isStoppedBySelf()) Thread.sleep(10);
            System.out.println("after start " + run + ": key " + UUCheckUtils.getUUKey(activity) + ", runs " + server.runs
                    + ", date " + PreferenceManager.getDefaultSharedPreferences(activity).getString(UUCheckUtils.PREF_SEND_UUKEY_LAST_DATE, null));
        }
        server.stop();
    }

    /** What Unity's AndroidJavaProxy makes: an object of the plug-in's callback interface. */
    static Object proxy(String name) throws Exception {
        Class<?> type = Class.forName("com.torveria.musiverse." + name);
        // The handler returns null for every call, so only methods returning void or an object
        // type can be served. A primitive return type would make the proxy throw.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            if (method.getName().equals("onFftDataCapture")) {
                // Reads the capture object's private fields by name; only the first 8 FFT bytes
                // are printed.
                byte[] bytes = (byte[]) get(args[0], "Bytes");
                System.out.println("FFT capture at " + get(args[0], "SamplingRate") + " mHz: " + Arrays.toString(Arrays.copyOf(bytes, 8)) + "…");
            } else {
                System.out.println(name + "." + method.getName() + Arrays.toString(args));
            }
            return null;
        });
    }

    /** A field as JNI reads it. */
    static Object get(Object owner, String name) throws Exception {
        // getDeclaredField searches only the object's own class, not its superclasses, and
        // setAccessible lifts the private check.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    void music() throws Exception {
        step("music");
        File song = new File(activity.getFilesDir(), "song.mp3");
        try (InputStream in = activity.getAssets().open("song.mp3")) {
            // Files.copy fails if song.mp3 already exists in the files directory.
            Files.copy(in, song.toPath());
        }
        ShadowEnvironment.addExternalDir("sdcard");
        // The OBB lives in the app's OBB directory under the name main.1.<package>.obb.
        File obb = new File(activity.getObbDir(), "main.1." + activity.getPackageName() + ".obb");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            byte[] data = Files.readAllBytes(song.toPath());
            ZipEntry entry = new ZipEntry("music/song.mp3");
            // A STORED entry keeps the song's bytes uncompressed. ZipOutputStream requires its
            // size and CRC-32 before the data is written, so both are computed from the same
            // bytes.
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(data.length);
            CRC32 crc = new CRC32();
            crc.update(data);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(data);
        }

        Object errors = proxy("ErrorCallback");
        // The constructor is taken as getConstructors()[0], which relies on MusicPlayer having
        // exactly one public constructor: path, context, a flag and the error callback. This
        // player gets the copied file and false.
        MusicPlayer file = (MusicPlayer) MusicPlayer.class.getConstructors()[0].newInstance(song.getPath(), activity, false, errors);
        MusicPlayer.class.getMethod("InitVisualizer", Class.forName("com.torveria.musiverse.VisualizerCallback")).invoke(file, proxy("VisualizerCallback"));
        file.Play();
        // The player's private fx field holds the Visualizer; its shadow lets the test supply the
        // data that a capture delivers.
        ShadowVisualizer visualizer = Shadow.extract(get(file, "fx"));
        visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
            // The Visualizer API gives sampling rates in millihertz, so 22,050,000 here means
            // 22,050 Hz.
            public int getSamplingRate() { return 22050000; }
            public int getFft(byte[] fft) {
                // The bytes fall by one every two positions. For n = 0..7 they are 64, 64, 63, 63,
                // 62, 62, 61, 61, the eight values the proxy prints.
                for (int n = 0; n < fft.length; n++) fft[n] = (byte) (64 - n / 2);
                return 0;
            }
        });
        // Makes the shadow call the registered capture listener once, which reaches the proxy's
        // onFftDataCapture branch.
        visualizer.triggerDataCapture();
        file.Stop();
        file.Dispose();

        // The second player is given the entry's name inside the OBB and true; its private player
        // field shows whether playback began.
        MusicPlayer bundled = (MusicPlayer) MusicPlayer.class.getConstructors()[0].newInstance("music/song.mp3", activity, true, errors);
        bundled.Play();
        System.out.println("expansion entry playing: " + ((android.media.MediaPlayer) get(bundled, "player")).isPlaying());
        bundled.Dispose();

        byte[] pcm = new byte[8192];
        // The extractor serves one mono 22,050 Hz audio/mpeg track for the song's path, with 8192
        // zero bytes as its data. The codec copies each 1024-byte input buffer straight to its
        // output, so decoding yields that same data.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(song.getPath()), MediaFormat.createAudioFormat("audio/mpeg", 22050, 1), pcm);
        ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        MediaDecoder decoder = new MediaDecoder(activity, song.getPath(), false);
        // A one-element array, because the lambda can capture only effectively final locals.
        int[] samples = {0};
        CountDownLatch done = new CountDownLatch(1);
        // The callback calls ReadNextSamples until it returns an empty array, summing the lengths,
        // and then releases the latch. The await below blocks, with no timeout, until then.
        decoder.StartDecode(() -> {
            for (short[] read = decoder.ReadNextSamples(); read.length > 0; read = decoder.ReadNextSamples()) samples[0] += read.length;
            done.countDown();
        });
        done.await();
        decoder.Dispose();
        System.out.println("decoded " + samples[0] + " samples at " + decoder.SampleRate + " Hz");

        // Rows are added to the shared cursor before the provider is registered. One points at the
        // copied song; the other points at a path that nothing here creates.
        Library.rows.addRow(new Object[]{1L, "Torveria", "Opening", "OST", 95000L, song.getPath()});
        Library.rows.addRow(new Object[]{2L, "Torveria", "Ending", "OST", 120000L, "/sdcard/Music/ending.mp3"});
        // Registers Library under the authority "media", the one MediaStore URIs use, so the
        // retriever's queries reach it.
        Robolectric.setupContentProvider(Library.class, "media");
        MusicRetriever library = new MusicRetriever(activity.getContentResolver());
        library.GetMusicLibrary2();
        // arraySize is read again on each pass. Next2 moves CurrentItem to the next row, whose
        // fields are then read by name.
        for (int n = 0; n < (int) get(library, "arraySize"); n++) {
            library.Next2();
            Object item = get(library, "CurrentItem");
            System.out.println("music: " + get(item, "Artist") + " - " + get(item, "Title") + " (" + get(item, "Duration") + " ms) " + get(item, "Path"));
        }
    }

    /** The device's media store, the host's part. */
    public static class Library extends ContentProvider {
        /**
         * The column names match MediaStore's audio columns. The cursor is static, and query
         * returns this same cursor for every URI, projection and selection.
         */
        static final MatrixCursor rows = new MatrixCursor(new String[]{"_id", "artist", "title", "album", "duration", "_data"});

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) { return rows; }
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    void licence() {
        step("au Market licence check");
        // Counts Unity-tagged log lines before the check, so that only messages logged after it
        // are reported.
        int unityMessages = ShadowLog.getLogsForTag("Unity").size();
        LicenseCheck.drm(activity, "GameManager");
        idle();
        // After idling, the latest alert dialog is the licence check's refusal, which the
        // versioncheck test also asserts.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage() + " / ["
                + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
        // Clicking the positive button should finish the activity, as the licence test asserts.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        System.out.println("activity finished: " + activity.isFinishing() + ", Unity messages since the check: "
                + (ShadowLog.getLogsForTag("Unity").size() - unityMessages));
    }
}
