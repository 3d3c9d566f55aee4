/*
 * Adapter from Visualizer capture callbacks to a VisualizerCallback: waveform bytes pass straight
 * through, and FFT bytes are wrapped with their sampling rate in an FFTData.
 */
package com.torveria.musiverse;

import android.media.audiofx.Visualizer;

class CaptureListener implements Visualizer.OnDataCaptureListener{

    private VisualizerCallback _callback;
    public CaptureListener(VisualizerCallback callback)
    {
        _callback = callback;
    }

    @Override
    public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
        _callback.OnWaveFormDataCapture(bytes, samplingRate);
    }

    @Override
    public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
        // Exceptions from the FFT callback are printed and dropped rather than thrown back into
        // the Visualizer's callback.
        try {
            _callback.onFftDataCapture(new FFTData(bytes, samplingRate));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
