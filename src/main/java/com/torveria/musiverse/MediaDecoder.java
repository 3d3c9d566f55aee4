/*
 * Decodes the first track of an audio source, given as a path or as an asset opened through
 * OpenBundle, into arrays of 16-bit samples. The constructor sets up the extractor and a started
 * codec, or throws IllegalArgumentException. StartDecode runs an AsyncExtractor thread that feeds
 * the codec, plus a caller-supplied Runnable on a second thread, and ReadNextSamples pulls decoded
 * output. Dispose stops both loops, joins both threads and releases the codec and extractor. It
 * uses the objects StartDecode creates, so it needs StartDecode to have run first.
 */
package com.torveria.musiverse;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;

public class MediaDecoder {

    MediaExtractor extractor;
    MediaCodec codec;
    MediaFormat format;
    MediaCodec.BufferInfo info;

    AsyncExtractor asyncExtractor;
    Thread extractorThread;

    final long kTimeOutUs = 1000L; //timeout of 1000 micro seconds
    boolean sawOutputEOS = false;
    
    public int SampleRate;
    public int ChannelCount;
    private volatile boolean readSamplesEnabled = true;
    private Context context;

    public MediaDecoder(Context context, String dataString, boolean isAsset) {
        if (extractorThread != null && extractorThread.isAlive()) {
            Log.d("MediaDecoder", "Extractor already running, calling dispose");
            Dispose();
        }
        this.context = context;

        OpenBundle bundle = null;
        if (isAsset)
            bundle = new OpenBundle(this.context, dataString);

        // A failure here releases what was made and is thrown on, since the decoder cannot run
        // without them.
        try {
            extractor = new MediaExtractor();
            info = new MediaCodec.BufferInfo();

            if (isAsset)
                bundle.SetExtractorDataSource(extractor);
            else
                extractor.setDataSource(dataString);
            // The extractor holds its own copy of the entry's descriptor, so the bundle's closes.
            if (isAsset)
                bundle.desc.close();

            // Only track 0 is used, and its format must carry a sample rate and a channel count;
            // getInteger throws when a key is absent, which makes the constructor fail.
            format = extractor.getTrackFormat(0);
            //read format to get sampling rate and channel count
            SampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            ChannelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

            String mime = format.getString(MediaFormat.KEY_MIME);

            //create the decoder by mime
            codec = MediaCodec.createDecoderByType(mime);
            // No output surface, no crypto, and flags 0, which configures a decoder rather than an
            // encoder.
            codec.configure(format, null, null, 0);

            //start decoding process
            codec.start();
            
            Log.d("MediaDecoder", "Extractor track count:" + extractor.getTrackCount());
            extractor.selectTrack(0); //choose the first track
        } catch (Exception ex) {
            Log.d("MediaDecoder", "Exception cathced in constructor: " + ex.getClass());
            ex.printStackTrace();
            if (codec != null)
                codec.release();
            if (extractor != null)
                extractor.release();
            throw new IllegalArgumentException("MediaDecoder cannot decode " + dataString, ex);
        }
    }

    /**
     * Runs the Runnable given to StartDecode; Dispose joins it, so that work has to return once
     * ReadNextSamples starts giving empty arrays.
     */
    Thread decodeThread;

    public void StartDecode(Runnable decoderWork) {
        Log.d("MediaDecoder", "Start Decode");
        asyncExtractor = new AsyncExtractor(extractor, codec);

        extractorThread = new Thread(asyncExtractor);
        extractorThread.start();

        decodeThread = new Thread(decoderWork);
        decodeThread.start();
    }

    /**
     * Polls the codec in 1 ms waits until a buffer with data arrives and returns its bytes as
     * shorts, two bytes per sample, so info.size 4096 gives 2048 shorts. It returns an empty array
     * after end of stream or once Dispose has cleared readSamplesEnabled.
     */
    public short[] ReadNextSamples() {
        if (!readSamplesEnabled)
            return new short[0];
        ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();
        while (!sawOutputEOS && readSamplesEnabled) {
            // Other negative results, such as try-again-later or a format change, just loop; only
            // INFO_OUTPUT_BUFFERS_CHANGED refreshes the buffer array.
            int res = codec.dequeueOutputBuffer(info, kTimeOutUs);

            // The buffer flagged end of stream may still hold the last samples, so it is read as
            // any other and the loop then ends.
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                sawOutputEOS = true;
            }
            if (res >= 0) {
                if (info.size > 0) {
                    //we got samples!
                    ByteBuffer buffer = codecOutputBuffers[res];
                    short[] samplesArray = new short[info.size / 2];
                    buffer.asShortBuffer().get(samplesArray, 0, samplesArray.length);
                    // Released as soon as it is copied so the codec can reuse it; false means
                    // nothing is rendered.
                    codec.releaseOutputBuffer(res, false);
                    return samplesArray;
                } else {
                    codec.releaseOutputBuffer(res, false);
                }
            } else {
                if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    codecOutputBuffers = codec.getOutputBuffers();
                }
            }
        }
        return new short[0];
    }

    /**
     * Both flags are cleared before the joins so the joins can return: the feeding loop ends
     * within one 1 ms poll, and ReadNextSamples returns empty. Extractor and codec are released
     * only after both threads end, since either may still be using them.
     */
    public void Dispose() {
        Log.d("Media Decoder", "Dispose called, stopping extractor threads");
        asyncExtractor.StopReading();
        readSamplesEnabled = false;
        try{
            extractorThread.join();
            decodeThread.join();
        }
        catch (InterruptedException ex){
            Log.d("Media Decoder", "Interrupted exception in dispose");
            ex.printStackTrace();
        }

        extractor.release();
        codec.stop();
        codec.release();

        format = null;
    }
}
