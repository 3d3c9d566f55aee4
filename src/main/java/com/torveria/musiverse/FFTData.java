/*
 * Pairs the raw FFT bytes of one Visualizer capture with the sampling rate reported alongside
 * them.
 */
package com.torveria.musiverse;

class FFTData {
    public byte[] Bytes;
    public int SamplingRate;
    public FFTData(byte[] bytes,int samplingRate)
    {
        Bytes = bytes;
        SamplingRate = samplingRate;
    }
}
