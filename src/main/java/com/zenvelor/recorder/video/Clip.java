/*
 * Holds the data of one recorded take: id, duration, output path, size, orientation, a STATE_
 * value and first/last frame bitmaps. The fields are package-private, so only code in this
 * package, such as ClipComposer, sets them, while other code reads them through the getters.
 */
package com.zenvelor.recorder.video;

import android.graphics.Bitmap;

/**
 * A clip represents one take of video recording.
 */
public class Clip {
    public static final int STATE_IDLE = 0;
    public static final int STATE_RECORDING = 1;
    public static final int STATE_COMPOSING = 2;
    public static final int STATE_COMPOSED = 3;

    String clipId;
    long duration;
    String path;
    int width;
    int height;
    int orientation;
    /**
     * ClipComposer sets STATE_COMPOSED once the output file exists and is non-empty.
     */
    int state;

    Bitmap firstFrame;
    Bitmap lastFrame;

    public String getId() {
        return clipId;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return duration;
    }

    public String getPath() {
        return path;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getOrientation() {
        return orientation;
    }

    public Bitmap getFirstFrame() {
        return firstFrame;
    }

    public Bitmap getLastFrame() {
        return lastFrame;
    }
}
