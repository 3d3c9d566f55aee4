/*
 * Receives captured audio FFT data and raw waveform bytes with their sampling rate.
 */
package com.torveria.musiverse;

interface VisualizerCallback {
    void onFftDataCapture(FFTData fft);
    void OnWaveFormDataCapture(byte[] bytes, int samplingRate);
}
