/*
 * A placeholder audio frame with no samples and no image, built directly by MusicStage to fill its
 * audio queue with silent frames when the grabber has no audio stream. One timestamp field backs
 * both the relative and absolute accessors. Every video, texture and copy method is a no-op or
 * returns null, -1 or 0.
 */
package com.zenvelor.timeline;

import android.graphics.Bitmap;

import com.zenvelor.core.IUnProguard;
import com.zenvelor.core.recorder.BaseFrame;

import java.nio.Buffer;

public class EmptyAudioFrame extends BaseFrame implements IUnProguard {
    /**
     * Both setTimeStamp and setAbsoluteTimeStamp write this one field, so the last call wins for
     * both getters; it stays 0 until set.
     */
    private long mTimestamp = 0;

    @Override
    public boolean hasVideoFrame() {
        return false;
    }

    @Override
    public boolean hasAudioFrame() {
        // Reports audio even though it carries no samples, so consumers of the audio queue handle
        // it like any other audio frame.
        return true;
    }

    @Override
    public void setTimeStamp(long l) {
        mTimestamp = l;
    }

    @Override
    public long getTimeStamp() {
        return mTimestamp;
    }

    @Override
    public void setAbsoluteTimeStamp(long l) {
        mTimestamp = l;
    }

    @Override
    public long getAbsoluteTimeStamp() {
        return mTimestamp;
    }

    @Override
    public short[] getAudioData() {
        // Returns a fresh zero-length array rather than null, so callers that loop over the length
        // see zero samples.
        return new short[0];
    }

    /**
     * There is nothing to free, so FrameReleaser can pass this frame through its queue like any
     * other.
     */
    @Override
    public void release() {

    }


    @Override
    public Bitmap toBitmap(int width, int height) {
        return null;
    }

    @Override
    public void gatherFromGL(int textureFrameBuffer, int inCurViewTextureId, int width, int height) throws Exception {
    }

    @Override
    public int toTexture(int textureId) {
        // -1 marks that no texture was produced.
        return -1;
    }


    @Override
    public byte[] getYUVData() {
        return null;
    }

    @Override
    public byte[] copyDataToParam(byte[] mNv21ByteVideo) {
        return null;
    }

    @Override
    public void copyAudio(short[] inAudioData) {

    }

    @Override
    public int getSampleSize() {
        // Zero matches the empty sample array returned by getAudioData.
        return 0;
    }

    @Override
    public void copyFrame(BaseFrame baseFrame, boolean b) {

    }

    @Override
    public void copyYUVData(byte[] bytes, int w, int h, int type, int matrixType, boolean frontCamera) throws Exception {

    }

    @Override
    public void fromNioBufferSamples(Buffer[] targetFromAudio, int inAudioChannels, int frameSize) {

    }

    @Override
    public int getTextureId() {
        return 0;
    }

    @Override
    public void setTextureId(int mEmptyTextureId) {

    }
}
