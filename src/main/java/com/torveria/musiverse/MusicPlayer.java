/*
 * Plays one audio source, given as a path or as an asset opened through OpenBundle, with a
 * MediaPlayer on the music stream. It can attach a Visualizer to that player's audio session for
 * FFT captures. The constructor prepares and starts a muted second player on the same source, then
 * prepares the main player, then stops and releases the muted one. Play, Pause and Stop drive the
 * main player and switch the visualizer with it when InitVisualizer succeeded. Errors from either
 * player reach the supplied ErrorCallback through one shared MediaPlayerListener.
 */
package com.torveria.musiverse;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.util.Log;

public class MusicPlayer {
    MediaPlayer player;

    Visualizer fx;
    CaptureListener capturer;

    boolean SpectrumOn = false;

    VisualizerCallback callback;

    boolean SilentPlayer = false;
    MediaPlayer silentPlayer;
    private Context context;

    MediaPlayerListener playerErrorListener;
    ErrorCallback errorCallback;

    public MusicPlayer(String dataString, Context context, boolean isAsset, ErrorCallback errorCallback) {
        Log.d("MediaPlayer", "-------------------- " + dataString + ", bundled: " + isAsset);
        this.context = context;
        OpenBundle bundle = null;
        if (isAsset)
            bundle = new OpenBundle(this.context, dataString);

        Log.d("MusicPlayer", "Constructor called");
        // Set to true unconditionally, so the muted-player block below always runs.
        SilentPlayer = true;
        this.errorCallback = errorCallback;

        playerErrorListener = new MediaPlayerListener(this.errorCallback);

        //SilentPlayer Set up
        if (SilentPlayer) {
            Log.d("SilentPlayer", "----------Setting up");
            try {
                silentPlayer = new MediaPlayer();
                silentPlayer.setOnErrorListener(playerErrorListener);
                // Zero volume on both channels keeps this player inaudible while it plays the same
                // source.
                silentPlayer.setVolume(0f, 0f);

                if (isAsset)
                    bundle.SetMediaPlayerDataSource(silentPlayer);
                else
                    silentPlayer.setDataSource(dataString);

                silentPlayer.prepare();
                silentPlayer.start();
            } catch (Exception ex) {
                // A failure in the muted player is only logged; the main player is still set up.
                Log.d("SilentPlayer", "Exception catched");
                ex.printStackTrace();
            }
            Log.d("SilentPlayer", "----------Set up");
        }

        //Normal player setup
        Log.d("Normal player", "----------Setting up");
        try {
            player = new MediaPlayer();
            player.setOnErrorListener(playerErrorListener);
            // The stream type has to be set before prepare to take effect.
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);

            Log.d("Player data source", "before");
            if (isAsset)
                bundle.SetMediaPlayerDataSource(player);
            else
                player.setDataSource(dataString);
            // Both players hold their own copy of the entry's descriptor now, so the bundle's closes.
            if (isAsset)
                bundle.desc.close();
            Log.d("Player data source", "after");
            // prepare is synchronous, so the constructor blocks until the source is ready or
            // fails.
            player.prepare();
        } catch (Exception ex) {
            Log.d("Player", "Exception catched");
            ex.printStackTrace();
            // The player is left unprepared, so the caller is told as for a playback error.
            this.errorCallback.OnMediaPlayerError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
        Log.d("Normal player", "----------Set up");
        //Normal player set up
        //SilentPlayer Stops
        if (SilentPlayer) {
            Log.d("SilentPlayer", "Stopped");
            // Stop, reset and release free the muted player's native resources, and the field is
            // nulled so nothing uses it afterwards.
            silentPlayer.stop(); //dismantle silent player
            silentPlayer.reset();
            silentPlayer.release();
            silentPlayer = null;
        }
    }

    /**
     * Attaches a Visualizer to the main player's audio session with normalized scaling and
     * 128-byte captures, delivered through CaptureListener. It starts disabled, and Play enables
     * it. On any failure SpectrumOn is cleared and false is returned, so the play controls leave
     * fx untouched.
     */
    public boolean InitVisualizer(VisualizerCallback callback)
    {
        Log.d("MediaPlayer", "Initializing Spectrum");
        SpectrumOn = true;
        this.callback = callback;
        try {
            Log.d("MusicPlayerLib", "----------FX & Capture setting up");
            int MAX_SIZE = 128;
            fx = new Visualizer(player.getAudioSessionId());
            int visState = fx.setScalingMode(Visualizer.SCALING_MODE_NORMALIZED);
            Log.d("Visualizer", "Mode setting result:" + visState);
            // Capture sizes must be powers of two and can only be set while the visualizer is
            // disabled, which holds here before any enable.
            fx.setCaptureSize(MAX_SIZE);
            capturer = new CaptureListener(this.callback);
            // Captures arrive at half the maximum rate, with waveform off and FFT on, so only
            // onFftDataCapture receives data.
            fx.setDataCaptureListener(capturer, Visualizer.getMaxCaptureRate() / 2, false, true);
            fx.setEnabled(false);
            Log.d("MusicPlayerLib", "----------FX & Capture set up");
        } catch (Exception ex) {
            Log.d("Eq, fx & capturer", "Exception catched, switching off the visualizer");
            SpectrumOn = false;
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    public void Play() {
        Log.d("MusicPlayer", "Play called");
        if (SpectrumOn)
            fx.setEnabled(true); //ebable visualiser
        player.start(); //start the player
    }

    public void SetVolume(float volume) {
        Log.d("MusicPlayer", "Set volume called");
        player.setVolume(volume, volume);
    }

    /**
     * Pause followed by a seek to the start, so the player stays prepared and a later Play starts
     * from the beginning.
     */
    public void Stop() {
        Log.d("MusicPlayer", "Stop called");
        player.pause();
        if (SpectrumOn)
            fx.setEnabled(false);
        player.seekTo(0); //go back to beginning of the track
    }

    public void Pause() {
        Log.d("MusicPlayer", "Pause called");
        player.pause();
        if (SpectrumOn)
            fx.setEnabled(false);
    }

    /**
     * The visualizer is disabled and released first, while the player session it is attached to
     * still exists.
     */
    public void Dispose() {
        Log.d("MediaPlayer", "Dispose called");
        if (SpectrumOn) {
            fx.setEnabled(false);
            fx.release();
        }
        player.stop();
        player.reset();
        player.release();
    }

}
