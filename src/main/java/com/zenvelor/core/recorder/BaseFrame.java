/*
 * Defines what a recordable frame must offer: video as a GL texture, YUV bytes or a bitmap, audio
 * as short or NIO-buffer samples, and a relative plus an absolute timestamp, with every data
 * operation left to subclasses. Only a type tag and a volume are stored here. Volume starts at 1.0
 * until setVolume is called.
 */
package com.zenvelor.core.recorder;

import android.graphics.Bitmap;

import java.nio.Buffer;

public abstract class BaseFrame {
    /**
     * Integer tag stored and returned as given; nothing in this class interprets it.
     */
    private int type;
    private float volume;

    public void setType(int type) {
        this.type = type;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public int getType() {
        return this.type;
    }

    public float getVolume() {
        return this.volume;
    }

    public BaseFrame() {
        volume = 1.0f;
    }

    public abstract void gatherFromGL(int textureId, int w, int h, int rotateDegree) throws Exception;

    public abstract void release();

    public abstract void copyYUVData(byte[] yuvData, int ydataLength, int width, int height, int rotateDegree, boolean vertical_flip) throws Exception;

    /**
     * vertical_flip asks for the source image to be mirrored top to bottom while copying, as in
     * copyYUVData.
     */
    public abstract void copyFrame(BaseFrame baseFrame, boolean vertical_flip);

    public abstract void copyAudio(short[] samples);

    public abstract void fromNioBufferSamples(Buffer[] data, int sample_rate, int numSamples);

    public abstract long getAbsoluteTimeStamp();

    abstract public Bitmap toBitmap(int width, int height);

    abstract public boolean hasVideoFrame();

    abstract public boolean hasAudioFrame();

    public abstract void setTextureId(int textureId);

    public abstract int getSampleSize();

    public abstract int getTextureId();

    public abstract byte[] getYUVData();

    public abstract int toTexture(int textureId);

    public abstract void setTimeStamp(long frameTimestamp);

    public abstract long getTimeStamp();

    public abstract short[] getAudioData();

    public abstract void setAbsoluteTimeStamp(long dur);

    public abstract byte[] copyDataToParam(byte[] tmp);
}
