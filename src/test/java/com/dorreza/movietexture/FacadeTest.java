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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FacadeTest {
    final List<MediaPlayer> players = new ArrayList<>();
    final List<ShadowMediaPlayer> shadows = new ArrayList<>();
    Facade facade;
    Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            players.add(player);
            shadows.add(shadow);
        });
        facade = new Facade();
        facade.SetListener("Movie", "OnMovie");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The messages that Unity received, as JSON, oldest first. */
    static List<JSONObject> unityMessages() throws Exception {
        List<JSONObject> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            assertTrue(item.msg.startsWith("Movie.OnMovie("));
            messages.add(new JSONObject(item.msg.substring("Movie.OnMovie(".length(), item.msg.length() - 1)));
        }
        return messages;
    }

    static JSONObject last() throws Exception {
        List<JSONObject> messages = unityMessages();
        return messages.get(messages.size() - 1);
    }

    void load(int id) {
        facade.BindTexture(id);
        facade.LoadAsync(id, "movie.mp4");
        idle();
    }

    @Test
    public void loadsPlaysCompletesAndStops() throws Exception {
        load(1);
        JSONObject loaded = last();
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

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        JSONObject completed = last();
        assertEquals(1, completed.getInt("MethodIDType"));
        assertEquals(0, completed.getInt("CompletedType"));

        facade.Stop(1);
        JSONObject stopped = last();
        assertEquals(1, stopped.getInt("MethodIDType"));
        assertEquals(1, stopped.getInt("CompletedType"));
        assertEquals(ShadowMediaPlayer.State.END, shadows.get(0).getState());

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
        assertEquals(0.2f, shadows.get(0).getLeftVolume(), 1e-5);
        assertEquals(0.6f, shadows.get(0).getRightVolume(), 1e-5);

        facade.Set3DSoundVolumeMag(3, 0.8f, -0.5f);
        assertEquals(0.6f, shadows.get(0).getLeftVolume(), 1e-5);
        assertEquals(0.2f, shadows.get(0).getRightVolume(), 1e-5);

        facade.SetEnable3DSound(3, false);
        facade.SetVolume(3, 0.5f);
        facade.Play(3);
        assertEquals(0.5f, shadows.get(0).getLeftVolume(), 1e-5);
        assertEquals(0.5f, shadows.get(0).getRightVolume(), 1e-5);
    }

    @Test
    public void loopingSetBeforeLoadIsKeptAcrossPlay() {
        facade.BindTexture(4);
        facade.SetLooping(4, true);
        facade.LoadAsync(4, "movie.mp4");
        idle();
        facade.Play(4);
        assertTrue(facade.IsLooping(4));
        assertTrue(players.get(0).isLooping());
    }

    @Test
    public void fullScreenPlayerOverlaysTheActivityAndReportsItsStopButton() throws Exception {
        List<Facade.CompletedType> completions = new ArrayList<>();
        FullScreenPlayer player = new FullScreenPlayer((id, type) -> completions.add(type));
        player.BindTexture(5);
        idle();
        View surface = activity.findViewById(activity.getResources().getIdentifier("surfaceView_FullScreen", "id", activity.getPackageName()));
        assertNotNull(surface);
        assertEquals(View.INVISIBLE, ((View) surface.getParent()).getVisibility());

        player.SetSubtitleText("こんにちは");
        idle();
        TextView subtitle = activity.findViewById(activity.getResources().getIdentifier("textView_Subtitle", "id", activity.getPackageName()));
        assertEquals("こんにちは", subtitle.getText().toString());

        List<Facade.ResultType> loads = new ArrayList<>();
        player.SetLooping(true);
        player.LoadAsync("movie.mp4", (id, result, description) -> loads.add(result));
        for (int n = 0; n < 500 && loads.isEmpty(); n++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(Facade.ResultType.SUCCESS, loads.get(0));
        player.Play();
        idle();
        assertEquals(View.VISIBLE, ((View) surface.getParent()).getVisibility());
        assertTrue(players.get(0).isLooping());
        player.Pause();
        assertTrue(player.IsPaused());
        assertFalse(player.IsPlaying());

        activity.findViewById(activity.getResources().getIdentifier("imageButton_Stop", "id", activity.getPackageName())).performClick();
        assertEquals(Facade.CompletedType.FORCE_STOP, completions.get(0));
    }
}
