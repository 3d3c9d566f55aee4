/*
 * Runnable that feeds compressed samples from a MediaExtractor into a MediaCodec's input buffers;
 * MediaDecoder runs it on its own thread while another thread drains the codec output. Each pass
 * waits up to kTimeOutUs for a free input buffer, copies one sample into it and queues it with
 * that sample's time. At end of data it queues an empty buffer flagged end of stream, reusing the
 * last sample time, and stops. StopReading clears a volatile flag, and the loop ends after its
 * current pass.
 */
package com.torveria.musiverse;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.util.Log;

import java.nio.ByteBuffer;

class AsyncExtractor implements Runnable {
    MediaExtractor _extractor;
    MediaCodec _codec;

    long presentationTimeUs = 0;
    /**
     * In microseconds, so a pass with no free buffer waits at most 1 ms before the enabled flag is
     * checked again.
     */
    private int kTimeOutUs = 1000; //timeout

    ByteBuffer[] codecInputBuffers;

    private volatile boolean enabled = true;

    public AsyncExtractor(MediaExtractor extractor, MediaCodec codec) {
        _extractor = extractor;
        _codec = codec;
        codecInputBuffers = _codec.getInputBuffers();
    }

    public void StopReading() {
        Log.d("AsyncExtractor", "Stop reading");
        this.enabled = false;
    }

    public void run() {
        boolean sawInputEOS = false;
        do{
            try
            {
                int inputBufIndex = _codec.dequeueInputBuffer(kTimeOutUs);
                //feed the next sample from the extractor into the codec
                if (inputBufIndex >= 0) {
                    ByteBuffer dstBuf = codecInputBuffers[inputBufIndex];
                    int sampleSize = _extractor.readSampleData(dstBuf, 0);
                    if (sampleSize < 0) {
                        sawInputEOS = true;
                        sampleSize = 0;
                    } else {
                        presentationTimeUs = _extractor.getSampleTime();
                        _extractor.advance();
                    }

                    int flags = sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0;
                    _codec.queueInputBuffer(inputBufIndex, 0, sampleSize, presentationTimeUs, flags);
                }
            }
            catch (Exception ex) {
                Log.d("AsyncExtractor", "Exception catched");
                ex.printStackTrace();
                // A codec that throws here will not take input again, so feeding ends.
                break;
            }
        }while (!sawInputEOS && enabled);
        Log.d("AsyncExtractor", "End of thread");
    }
}
