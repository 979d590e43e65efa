/*
 * Carries one audio chunk as short or byte samples plus its count.
 */
package com.zenvelor.recorder.video;

public class AudioSample {
    public int sampleCount;

    public short[] shortSamples;
    public byte[] byteSamples;
    public String label;
}
