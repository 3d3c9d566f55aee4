/*
 * Tests the music player, its expansion-file source, the visualizer hookup, the PCM decoder and
 * the media-library reader under Robolectric shadows. setUp gives every media source a 5000 ms
 * duration. It also writes an OBB whose song entry is stored uncompressed behind a compressed
 * padding entry, so the song sits at an offset inside the file. Player errors reach errors through
 * errorCallback as [what, extra] pairs. playPauseStopDispose is the lifecycle check shared by a
 * plain file and an expansion entry.
 */
package com.torveria.musiverse;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {
    static final byte[] SONG = "ID3 a stored song".getBytes();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    final Context app = RuntimeEnvironment.getApplication();
    final List<int[]> errors = new ArrayList<>();
    final ErrorCallback errorCallback = (what, extra) -> errors.add(new int[]{what, extra});

    /** The host's part: media info for every source, and an expansion file with one stored entry. */
    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowEnvironment.addExternalDir("sdcard");
        // Named main.1.<package>.obb in the app's obb directory; the expansion tests read their
        // entry from this file.
        File obb = new File(app.getObbDir(), "main.1." + app.getPackageName() + ".obb");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            zip.putNextEntry(new ZipEntry("padding.txt"));
            zip.write("padding".getBytes());
            ZipEntry entry = new ZipEntry("music/song.mp3");
            // STORED keeps the song's bytes verbatim at an offset. ZipOutputStream needs the size
            // and CRC set before a STORED entry is written, or it throws ZipException.
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(SONG.length);
            CRC32 crc = new CRC32();
            crc.update(SONG);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(SONG);
        }
    }

    static ShadowMediaPlayer shadow(MusicPlayer music) {
        return shadowOf(music.player);
    }

    static void playPauseStopDispose(MusicPlayer music) {
        // Seeking to 1000 first lets the check after Stop show that the position was reset to 0.
        music.player.seekTo(1000);
        music.Play();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadow(music).getState());
        music.Pause();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadow(music).getState());
        music.SetVolume(0.25f);
        assertEquals(0.25f, shadow(music).getLeftVolume(), 0);
        music.Play();
        music.Stop();
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, Stop leaves the shadow PAUSED at position 0 rather than STOPPED.
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadow(music).getState());
        assertEquals(0, music.player.getCurrentPosition());
        music.Dispose();
        assertEquals(ShadowMediaPlayer.State.END, shadow(music).getState());
    }

    @Test
    public void playsAFile() throws Exception {
        // An empty temp file works because the shadow serves media info for any source. With false
        // the argument is a file path, and the player is PREPARED on return.
        MusicPlayer music = new MusicPlayer(tmp.newFile("song.mp3").getPath(), app, false, errorCallback);
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadow(music).getState());
        playPauseStopDispose(music);
    }

    @Test
    public void playsAnExpansionEntryFromItsOwnBytes() throws Exception {
        OpenBundle bundle = new OpenBundle(app, "music/song.mp3");
        // Reads getLength bytes from getStartOffset in the OBB. Matching SONG shows the descriptor
        // spans exactly the stored entry.
        byte[] read = new byte[(int) bundle.desc.getLength()];
        try (FileInputStream in = new FileInputStream(bundle.desc.getFileDescriptor())) {
            in.getChannel().position(bundle.desc.getStartOffset());
            assertEquals(read.length, in.read(read));
        }
        assertArrayEquals(SONG, read);

        // With true, the argument is taken as an entry name inside the expansion file.
        MusicPlayer music = new MusicPlayer("music/song.mp3", app, true, errorCallback);
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadow(music).getState());
        playPauseStopDispose(music);
    }

    @Test
    public void missingExpansionEntryLeavesThePlayerUnprepared() {
        // A missing entry gives no descriptor. The player stays IDLE and reports one
        // MEDIA_ERROR_UNKNOWN/MEDIA_ERROR_IO pair.
        assertNull(new OpenBundle(app, "music/none.mp3").desc);
        MusicPlayer music = new MusicPlayer("music/none.mp3", app, true, errorCallback);
        assertEquals(ShadowMediaPlayer.State.IDLE, shadow(music).getState());
        assertEquals(1, errors.size());
        assertArrayEquals(new int[]{MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO}, errors.get(0));
    }

    @Test
    public void mediaPlayerErrorReachesTheErrorCallback() throws Exception {
        MusicPlayer music = new MusicPlayer(tmp.newFile("song.mp3").getPath(), app, false, errorCallback);
        // The MediaPlayer error listener forwards what and extra unchanged.
        shadow(music).invokeErrorListener(1, -1004);
        assertEquals(1, errors.size());
        assertArrayEquals(new int[]{1, -1004}, errors.get(0));
    }

    @Test
    public void fftCapturesReachTheVisualizerCallback() throws Exception {
        MusicPlayer music = new MusicPlayer(tmp.newFile("song.mp3").getPath(), app, false, errorCallback);
        List<FFTData> captures = new ArrayList<>();
        assertTrue(music.InitVisualizer(new VisualizerCallback() {
            public void onFftDataCapture(FFTData fft) { captures.add(fft); }
            // Only FFT capture is expected, so a waveform callback fails the test.
            public void OnWaveFormDataCapture(byte[] bytes, int samplingRate) { fail(); }
        }));
        ShadowVisualizer visualizer = Shadow.extract(music.fx);
        visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
            // Visualizer sampling rates are in milliHertz, so 44100000 is 44.1 kHz, and it is
            // passed through unchanged.
            public int getSamplingRate() { return 44100000; }
            public int getFft(byte[] fft) {
                fft[0] = 42;
                return Visualizer.SUCCESS;
            }
        });
        music.Play();
        visualizer.triggerDataCapture();
        assertEquals(1, captures.size());
        assertEquals(44100000, captures.get(0).SamplingRate);
        // 128 bytes of FFT data reach the callback, the first being the 42 the source wrote.
        assertEquals(128, captures.get(0).Bytes.length);
        assertEquals(42, captures.get(0).Bytes[0]);
    }

    @Test
    public void decoderGivesTheSamplesThenEmptyArrays() throws Exception {
        String path = tmp.newFile("song.raw").getPath();
        byte[] pcm = new byte[6000];
        // Each pair of bytes holds the same value v from 1 to 100, so each little-endian 16-bit
        // sample is v*257. Bytes 198 and 199 give v = 100 and sample 25700, and 6000 bytes yield
        // 3000 samples.
        for (int n = 0; n < pcm.length; n++) pcm[n] = (byte) (n / 2 % 100 + 1);
        MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", 22050, 1);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, pcm);
        // 1024-byte buffers and a codec that copies input straight to output, so the samples come
        // out as written.
        ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));

        MediaDecoder decoder = new MediaDecoder(app, path, false);
        assertEquals(22050, decoder.SampleRate);
        assertEquals(1, decoder.ChannelCount);
        List<Short> samples = new ArrayList<>();
        decoder.StartDecode(() -> {
            // ReadNextSamples returns an empty array once decoding is done, which ends the loop;
            // later calls stay empty.
            for (short[] read = decoder.ReadNextSamples(); read.length > 0; read = decoder.ReadNextSamples()) {
                for (short s : read) samples.add(s);
            }
        });
        // Waits up to 10 seconds for the decode thread to finish the callback.
        decoder.decodeThread.join(10000);
        assertEquals(3000, samples.size());
        for (int n = 0; n < samples.size(); n++) {
            assertEquals((n % 100 + 1) * 257, (int) samples.get(n));
        }
        assertEquals(0, decoder.ReadNextSamples().length);
        decoder.Dispose();

        // A file with no registered track makes the constructor throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new MediaDecoder(app, tmp.newFile("none.raw").getPath(), false));
    }

    public static class MediaProvider extends ContentProvider {
        /**
         * Static, so each test sets the rows before the query runs.
         */
        static MatrixCursor rows;

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Each query must carry the is_music filter.
            assertEquals(MediaStore.Audio.Media.IS_MUSIC + " = 1", selection);
            return rows;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void retrieverWalksTheMusicRowsOrFindsNone() {
        MediaProvider.rows = new MatrixCursor(new String[]{"_id", "artist", "title", "album", "duration", "_data"});
        MediaProvider.rows.addRow(new Object[]{7L, "Artist A", "Song A", "Album", 180000L, "/music/a.mp3"});
        MediaProvider.rows.addRow(new Object[]{8L, "Artist B", "Song B", "Album", 200000L, "/music/b.mp3"});
        // Registered under MediaStore's "media" authority, so the retriever's resolver query lands
        // in this provider.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        MusicRetriever retriever = new MusicRetriever(app.getContentResolver());
        // Two rows give arraySize 2. Each Next2 moves CurrentItem one row on, mapping _data to
        // Path and _id to Id.
        retriever.GetMusicLibrary2();
        assertEquals(2, retriever.arraySize);
        retriever.Next2();
        assertEquals("Song A", retriever.CurrentItem.Title);
        assertEquals("Artist A", retriever.CurrentItem.Artist);
        assertEquals(180000L, retriever.CurrentItem.Duration);
        retriever.Next2();
        assertEquals("/music/b.mp3", retriever.CurrentItem.Path);
        assertEquals(8L, retriever.CurrentItem.Id);

        // A cursor with no rows leaves arraySize at 0.
        MediaProvider.rows = new MatrixCursor(new String[]{"_id"});
        MusicRetriever empty = new MusicRetriever(app.getContentResolver());
        empty.GetMusicLibrary2();
        assertEquals(0, empty.arraySize);
    }
}
