/*
 * Drives the movie Facade and its two players under Robolectric's MediaPlayer shadow. It checks
 * the JSON answers sent to Unity for load, completion, stop and errors, along with volume,
 * looping, the full-screen overlay and descriptor cleanup. setUp gives every source a 1000 ms
 * duration with no preparation delay, and records each created MediaPlayer and shadow in creation
 * order, so shadows.get(0) is the first player loaded. Answers are read back from log lines tagged
 * "Unity". Texture players finish loading after one idle, while the full-screen player loads on
 * its own thread and needs await.
 */
package com.dorreza.movietexture;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FacadeTest {
    final List<MediaPlayer> players = new ArrayList<>();
    final List<ShadowMediaPlayer> shadows = new ArrayList<>();
    Facade facade;
    Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The full-screen overlay in the later tests appears in this activity, set as Unity's
        // current one.
        UnityPlayer.currentActivity = activity;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            players.add(player);
            shadows.add(shadow);
        });
        facade = new Facade();
        // Answers go to object "Movie", method "OnMovie", and unityMessages expects that prefix on
        // each line.
        facade.SetListener("Movie", "OnMovie");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs posted work until done holds; the full-screen player loads on a thread of its own. */
    static void await(BooleanSupplier done) throws Exception {
        // Polls at 10 ms for about 5 seconds, giving the loading thread time to finish. It does
        // not fail on timeout, so callers assert afterward.
        for (int n = 0; n < 500 && !done.getAsBoolean(); n++) {
            Thread.sleep(10);
            idle();
        }
    }

    /** The messages that Unity received, as JSON, oldest first. */
    static List<JSONObject> unityMessages() throws Exception {
        List<JSONObject> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            assertTrue(item.msg.startsWith("Movie.OnMovie("));
            // Strips "Movie.OnMovie(" and the closing parenthesis, leaving the JSON argument.
            messages.add(new JSONObject(item.msg.substring("Movie.OnMovie(".length(), item.msg.length() - 1)));
        }
        return messages;
    }

    static JSONObject last() throws Exception {
        List<JSONObject> messages = unityMessages();
        // Throws IndexOutOfBoundsException when no answer has arrived yet.
        return messages.get(messages.size() - 1);
    }

    void load(int id) {
        // Binds and loads under the same id. The idle runs the posted preparation, so the load
        // answer is logged before this returns.
        facade.BindTexture(id);
        facade.LoadAsync(id, "movie.mp4");
        idle();
    }

    @Test
    public void loadsPlaysCompletesAndStops() throws Exception {
        load(1);
        JSONObject loaded = last();
        // A successful load answers with MethodIDType 0 and Result 0 for texture id 1. The
        // duration comes from the 1000 ms media info.
        assertEquals(0, loaded.getInt("MethodIDType"));
        assertEquals(1, loaded.getInt("NativeTextureID"));
        assertEquals(0, loaded.getInt("Result"));
        assertEquals(1000, facade.GetDuration(1));

        facade.Play(1);
        assertTrue(facade.IsPlaying(1));
        facade.Pause(1);
        assertTrue(facade.IsPaused(1));
        assertFalse(facade.IsPlaying(1));
        facade.Resume(1);
        assertTrue(facade.IsPlaying(1));
        facade.UpdateRenderObject(1);

        // Two seconds runs past the 1000 ms duration, so completion arrives with MethodIDType 1
        // and CompletedType 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        JSONObject completed = last();
        assertEquals(1, completed.getInt("MethodIDType"));
        assertEquals(0, completed.getInt("CompletedType"));

        // Stop answers CompletedType 1 and releases the player, leaving its shadow in END.
        facade.Stop(1);
        JSONObject stopped = last();
        assertEquals(1, stopped.getInt("MethodIDType"));
        assertEquals(1, stopped.getInt("CompletedType"));
        assertEquals(ShadowMediaPlayer.State.END, shadows.get(0).getState());

        // After the release, Play and Stop send no further answer, and the player reports not
        // playing and a zero duration.
        int count = unityMessages().size();
        facade.Play(1);
        facade.Stop(1);
        assertFalse(facade.IsPlaying(1));
        assertEquals(0, facade.GetDuration(1));
        assertEquals(count, unityMessages().size());
    }

    @Test
    public void missingAssetAnswersFileNotExist() throws Exception {
        facade.BindTexture(2);
        facade.LoadAsync(2, "no-such-movie.mp4");
        idle();
        JSONObject answer = last();
        assertEquals(2, answer.getInt("NativeTextureID"));
        // A missing asset answers Result 1 with a non-empty description.
        assertEquals(1, answer.getInt("Result"));
        assertFalse(answer.getString("ResultDescription").isEmpty());
    }

    @Test
    public void volumeIsPannedWith3DSoundAndKeptAtPlay() {
        load(3);
        facade.SetEnable3DSound(3, true);
        facade.Set3DSoundVolumeMag(3, 0.8f, 0.5f);
        facade.SetVolume(3, 1f);
        facade.Play(3);
        // With volume 1, magnitude 0.8 and pan 0.5, the left channel gets 0.2 and the right 0.6; a
        // pan of -0.5 swaps them.
        assertEquals(0.2f, shadows.get(0).getLeftVolume(), 1e-5);
        assertEquals(0.6f, shadows.get(0).getRightVolume(), 1e-5);

        facade.Set3DSoundVolumeMag(3, 0.8f, -0.5f);
        assertEquals(0.6f, shadows.get(0).getLeftVolume(), 1e-5);
        assertEquals(0.2f, shadows.get(0).getRightVolume(), 1e-5);

        // With 3D sound off, both channels take the plain volume, and it still holds after Play.
        facade.SetEnable3DSound(3, false);
        facade.SetVolume(3, 0.5f);
        facade.Play(3);
        assertEquals(0.5f, shadows.get(0).getLeftVolume(), 1e-5);
        assertEquals(0.5f, shadows.get(0).getRightVolume(), 1e-5);
    }

    @Test
    public void loopingSetBeforeLoadIsKeptAcrossPlay() {
        facade.BindTexture(4);
        // Looping set before the load reaches the MediaPlayer that the load creates.
        facade.SetLooping(4, true);
        facade.LoadAsync(4, "movie.mp4");
        idle();
        facade.Play(4);
        assertTrue(facade.IsLooping(4));
        assertTrue(players.get(0).isLooping());
    }

    @Test
    public void fullScreenPlayerOverlaysTheActivityAndStopsAtItsStopButton() throws Exception {
        facade.BindFullScreen(5);
        idle();
        View surface = activity.findViewById(activity.getResources().getIdentifier("surfaceView_FullScreen", "id", activity.getPackageName()));
        View overlay = (View) surface.getParent();
        // The overlay holding the surface starts invisible and shows only once playback starts.
        assertEquals(View.INVISIBLE, overlay.getVisibility());

        facade.SetLooping(5, true);
        facade.SetVolume(5, 0.5f);
        facade.LoadAsync(5, "movie.mp4");
        // The full-screen load finishes on its own thread, so this waits for the first Unity
        // answer.
        await(() -> !ShadowLog.getLogsForTag("Unity").isEmpty());
        assertEquals(5, last().getInt("NativeTextureID"));
        assertEquals(0, last().getInt("Result"));
        // A volume set before loading is already applied to the new player.
        assertEquals(0.5f, shadows.get(0).getLeftVolume(), 0);
        facade.Play(5);
        facade.SetSubtitle(5, "こんにちは");
        idle();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertTrue(players.get(0).isLooping());
        TextView subtitle = activity.findViewById(activity.getResources().getIdentifier("textView_Subtitle", "id", activity.getPackageName()));
        assertEquals("こんにちは", subtitle.getText().toString());
        facade.Pause(5);
        assertTrue(facade.IsPaused(5));
        facade.Resume(5);
        assertTrue(facade.IsPlaying(5));

        // The stop button detaches the overlay, releases the player, and answers CompletedType 1
        // for id 5.
        activity.findViewById(activity.getResources().getIdentifier("imageButton_Stop", "id", activity.getPackageName())).performClick();
        assertNull(overlay.getParent());
        assertFalse(facade.IsPlaying(5));
        assertEquals(ShadowMediaPlayer.State.END, shadows.get(0).getState());
        assertEquals(1, last().getInt("MethodIDType"));
        assertEquals(5, last().getInt("NativeTextureID"));
        assertEquals(1, last().getInt("CompletedType"));
    }

    @Test
    public void fullScreenPlayerPlaysAgainAfterStopAndRebindsFromTheEngineThread() throws Exception {
        List<Facade.ResultType> results = new ArrayList<>();
        // Built directly, outside Facade; its load callback collects results into the list.
        FullScreenPlayer player = new FullScreenPlayer(null);
        player.BindTexture(6);
        idle();
        player.LoadAsync("movie.mp4", (id, result, description) -> results.add(result));
        await(() -> !results.isEmpty());
        // EMULATE makes wrong-state calls push the shadow into ERROR as a real player would, so
        // reaching STARTED after Stop and Play shows the sequence stayed valid.
        shadows.get(0).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        player.Play();
        player.Stop();
        player.Play();
        idle();
        assertTrue(player.IsPlaying());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadows.get(0).getState());
        // Playing again sends no second load result.
        assertEquals(1, results.size());

        View overlay = (View) activity.findViewById(activity.getResources().getIdentifier("surfaceView_FullScreen", "id", activity.getPackageName())).getParent();
        // BindTexture runs on another thread. After idling, the old overlay is detached and a new
        // surface view is in the activity, so the rebind was carried out on the main thread.
        FutureTask<Void> bind = new FutureTask<>(() -> player.BindTexture(7), null);
        new Thread(bind).start();
        bind.get();
        idle();
        assertNull(overlay.getParent());
        assertNotNull(activity.findViewById(activity.getResources().getIdentifier("surfaceView_FullScreen", "id", activity.getPackageName())));
    }

    @Test
    public void decodeFailureWhilePreparingAnswersUnavailableFormat() throws Exception {
        // A preparation delay of -1 stops Robolectric from completing preparation, so the players
        // stay in PREPARING until the error is injected.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, -1));
        facade.BindTexture(10);
        facade.LoadAsync(10, "movie.mp4");
        facade.BindFullScreen(11);
        idle();
        facade.LoadAsync(11, "movie.mp4");
        // Waits for the full-screen player, created second on its own thread, to reach PREPARING
        // before the errors fire.
        await(() -> shadows.size() == 2 && shadows.get(1).getState() == ShadowMediaPlayer.State.PREPARING);
        for (ShadowMediaPlayer shadow : shadows) {
            // MEDIA_ERROR_MALFORMED during preparation answers Result 2 for both the texture
            // player (10) and the full-screen player (11), in that order.
            shadow.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
        }
        List<JSONObject> answers = unityMessages();
        assertEquals(2, answers.size());
        assertEquals(10, answers.get(0).getInt("NativeTextureID"));
        assertEquals(11, answers.get(1).getInt("NativeTextureID"));
        for (JSONObject answer : answers) {
            assertEquals(2, answer.getInt("Result"));
        }
    }

    @Test
    public void texturePlayerLoadedBeforeItsTextureIsBoundPlaysOnceBound() {
        RenderToTexturePlayer player = new RenderToTexturePlayer(null);
        // A null listener is accepted, and the load alone brings the player to PREPARED before any
        // texture is bound.
        player.LoadAsync("movie.mp4", null);
        idle();
        assertEquals(IPlayer.StateType.PREPARED, player.GetCurrentState());
        player.BindTexture(8);
        player.Play();
        assertTrue(player.IsPlaying());
    }

    /** The host's openFd keeps one descriptor of its own beside the one it hands out, so 20 loads leave 20 open, and 40 if the player keeps its own open. */
    @Test
    public void loadingAgainClosesEachAssetDescriptor() {
        // Counts open descriptors through /proc/self/fd, so the test needs a Linux-style proc
        // filesystem.
        int before = new File("/proc/self/fd").list().length;
        facade.BindTexture(9);
        for (int n = 0; n < 20; n++) {
            facade.LoadAsync(9, "movie.mp4");
        }
        idle();
        assertTrue(new File("/proc/self/fd").list().length - before < 30);
    }
}
