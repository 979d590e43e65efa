/*
 * Abstract recorder whose subclasses must implement initialize, startRecording and stopRecording.
 * Every other hook defaults to a no-op: frame and sample recording, timing, rotation and mix
 * volume. getTimeStamp returns 0 unless overridden, so a subclass only overrides what it supports.
 */
package com.zenvelor.core.recorder;

public abstract class BaseRecorder {
    public static final int INFO_STATE_MAX_RECORD = 256;

    public interface InfoEvents {
        public abstract void onState(int state);
    }

    public interface ErrorEvents {
        public abstract void onError(int errorType, String msg);
    }

    abstract public void initialize();

    public abstract void startRecording();

    public abstract void stopRecording();

    /**
     * Empty by default so recorders holding no resources need not override it.
     */
    public void release() {
    }

    public void setTimeTotal(long timeTotal) {
    }

    public void setTimeStamp(long timeStamp) {
    }

    public long getTimeStamp() {
        return 0;
    }

    public void setRotate(int rotateDegree) {
    }

    public void swapWAndH(int rotateDegree) {
    }

    public void setMusicMixVolumeRate(double videoVolume, double musicVolume) {
    }

    public void recordEmptyFrame(long timestamp) {
    }

    public void recordVideoFrame(BaseFrame frame) {
    }

    public void recordFrameNoException(BaseFrame frame) {
    }

    /**
     * The short[] and byte[] overloads take the same format code and sample count and differ only
     * in the sample array type.
     */
    public void recordAudioSample(short[] data, int sampleFormat, int count) {
    }

    public void recordAudioSample(byte[] data, int sampleFormat, int count) {
    }

    public void recordAndMixAudioSample(short[] data, int sampleFormat, int count) {
    }


}
