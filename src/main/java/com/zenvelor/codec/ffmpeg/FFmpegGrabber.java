/*
 * Reads frames from one media file through native ffmpeg code behind the IGrabber interface. The
 * constructor hands the path to nativeAllocate. Callers then call init, which starts the native
 * grabber, optionally call restart with a millisecond offset, pull frames into Frame objects with
 * grabFrame, and finish with release. Native codec ids are mapped to Android MediaFormat MIME
 * strings where a case exists. Both grabFrame overloads update one end-of-stream flag, which
 * isAlreadyAtEnd reads back.
 */
package com.zenvelor.codec.ffmpeg;

import android.media.MediaFormat;

import com.zenvelor.core.EntityGeneratorProtocol;
import com.zenvelor.core.IGrabber;
import com.zenvelor.core.recorder.BaseFrame;

/**
 * 基于ffmpeg 的抽帧器。
 * Description : 使用ffmpeg进行编解实现的抽帧器
 */

public class FFmpegGrabber implements IGrabber {

    private static final String TAG = "FFmpegGrabber";

    static {
        // Runs Frame.loadLibrary when the class initializes, so it happens before any constructor
        // calls a native method.
        Frame.loadLibrary();
    }

    /**
     * Builds a grabber from params[0] cast to String and ignores any further entries; an empty
     * array or a non-String first element throws. invokeStaticMethod returns null for every method
     * name.
     */
    public static class EntityGenerator implements EntityGeneratorProtocol.EntityGenerator{

        @Override
        public <ENTITY> ENTITY generateEntity(Object[] params) throws Exception {
            //(String filePath)
            return (ENTITY) new FFmpegGrabber((String)params[0]);
        }

        @Override
        public <RESULT> RESULT invokeStaticMethod(String methodName, Object[] params) throws Exception {
            return null;
        }
    }


    private String mFilePath = "";

    /**
     * The sentinel -1 means no native allocation. This class only ever assigns -1 here, and
     * hasNativeAllocation compares against it so that deallocation is skipped once it has been
     * done.
     */
    private int nativeId = -1;
    /**
     * Written only when a grab reaches native code without throwing. It stays false until the
     * first such grab, and a failed or non-Frame grab leaves the previous value in place.
     */
    private boolean isAlreadReachEnd = false;
    private boolean useTextureMode = true;



    @Deprecated
    public static FFmpegGrabber createDefault(String filePath) {
        return new FFmpegGrabber(filePath);
    }

    /**
     * The constructor is private, so instances come from EntityGenerator or createDefault; the
     * path is kept for getFilePath before native state is opened for it.
     */
    private FFmpegGrabber(String filePath) {
        mFilePath = filePath;
        nativeAllocate(filePath);
    }

    private synchronized boolean hasNativeAllocation() {
        return nativeId != -1;
    }
    /**
     * Deallocates first and then resets the id, so a later release finds no allocation and does
     * not deallocate a second time.
     */
    private synchronized void releaseNativeAllocation() {
        nativeDeallocate();
        nativeId = -1;
    }

    @Override
    public void setGrabEnable(boolean grabVideo, boolean grabAudio) {
        grabEnable(grabVideo, grabAudio);
    }

    @Override
    public void useTextureMode(boolean textureMode) {
        this.useTextureMode = textureMode;
    }

    @Override
    public String getFilePath() {
        return mFilePath;
    }

    @Override
    public long getDuration() {
        return 0L;
    }

    @Override
    public String getVideoMime() {
        String strCodecMime = "";
        // For example, a native id of 28 yields MediaFormat.MIMETYPE_VIDEO_AVC, while an id with
        // no case, such as 5, comes back as the string "5".
        int type = getVideoCodec();
        switch(type){
            case 13: /* MPEG4 */
                strCodecMime = MediaFormat.MIMETYPE_VIDEO_MPEG4;
                break;
            case 28:  /* H264(AVC) */
                strCodecMime = MediaFormat.MIMETYPE_VIDEO_AVC;
                break;
            case 141: /* VP8 */
                strCodecMime = MediaFormat.MIMETYPE_VIDEO_VP8;
                break;
            case 169: /* VP9 */
                strCodecMime = MediaFormat.MIMETYPE_VIDEO_VP9;
                break;
            default:
                // Ids without a mapping are returned as their decimal text, so the result is never
                // empty; this queries native code again instead of reusing type.
                strCodecMime = ""+getVideoCodec();
                break;
        }
        return strCodecMime;
    }

    /**
     * Reads getSelfSampleRate, not getSampleRate, so the value comes from a separate native
     * getter.
     */
    public int getAudioSample() {
        return getSelfSampleRate();
    }

    @Override
    public String getAudioMime() {
        String strCodecMime = "";
        int type = getAudioCodec();
        // Only the AAC id is mapped; every other audio codec id is returned as decimal text.
        switch(type){
            case 86018: /* AAC */
                strCodecMime = MediaFormat.MIMETYPE_AUDIO_AAC;
                break;
            default:
                strCodecMime = ""+getAudioCodec();
                break;
        }
        return strCodecMime;
    }

    @Override
    public boolean isAlreadyAtEnd() {
        return isAlreadReachEnd;
    }

    @Override
    public void init() throws Exception {
        start();
    }

    @Override
    public void restart(long startMsTime) throws Exception {
        // Resets the native grabber first, then seeks video and audio to the same offset. An
        // offset of 0 skips both seeks, so reading resumes wherever the native restart leaves it.
        restart();
        if(startMsTime!=0){
            setTimestamp(startMsTime);
            setAudioTimestamp(startMsTime);
        }
    }

    @Override
    public void release() {
        // nativeRelease runs on every call, but deallocation runs only while an allocation is
        // recorded, so a repeated release does not deallocate twice.
        nativeRelease();
        if(hasNativeAllocation()){
            releaseNativeAllocation();
        }
    }

    @Override
    public boolean grabFrame(BaseFrame baseFrame) {
        // A non-Frame argument returns false without touching the end flag. The native result is
        // true when a frame was obtained. It is inverted into the end flag and then inverted back,
        // so the return value equals the native result.
        if(baseFrame instanceof Frame){
            try {
                boolean bReachEnd = !grabFrame(
                        (Frame)baseFrame);
                isAlreadReachEnd = bReachEnd;
                return !bReachEnd;
            } catch (FFmpegException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean grabFrame(BaseFrame baseFrame, boolean doVideo, boolean doAudio) {
        if(baseFrame instanceof Frame){
            try {
                // Same flow as the single-argument overload, but the native call also receives the
                // per-call choice of video and audio streams.
                boolean bReachEnd = !grabFrame1(
                        (Frame)baseFrame,doVideo,doAudio);
                isAlreadReachEnd = bReachEnd;
                return !bReachEnd;
            } catch (FFmpegException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }


    /**
     * set the img format for the image caching
     * @param format image format
     */
    public native void setImageMode(int format);

    /**
     * get the img format for the image in Grabber
     * @return current img format in use
     */
    public native int getImageMode();

    /**
     * set the streams to grab
     * @param grabVideo whether to grab video
     * @param grabAudio whether to grab audio
     */
    public native void grabEnable(boolean grabVideo, boolean grabAudio);



    public native String getVideoRotate();
    public native int getOrientation();
    public native int getImageWidth();
    public native int getImageHeight();
    public native int getAudioChannels();
    public native double getFrameRate();
    public native int getPixelFormat();
    public native int getVideoBitrate();
    public native long getTimestamp();
    public native int getVideoCodec();
    public native int getAudioCodec();
    public native int getAudioBitrate();
    public native long getAudioDuration();
    public native long getAudioStartTime();
    public native int getSampleRate();
    public native int getSelfSampleRate();
    public native int getSampleFormat();

    public native void setMirror(boolean isMirror);
    public native void setFrameRate(double frameRate);
    public native void setImageWidth(int imageWidth);
    public native void setImageHeight(int imageHeight);
    public native void setOrientation(int orientation);
    public native void setSampleRate(int sampleRate);
    public native void setSampleFormat(int sampleFormat);
    public native void setTimestamp(long timestamp) throws FFmpegException;
    public native void setAudioTimestamp(long timestamp) throws FFmpegException;
    public native void setAudioChannels(int audioChannels);

    public native void start() throws FFmpegException;
    public native void stop();
    public native void restart() throws FFmpegException;

    public native boolean hasAudioStream();
    public native boolean hasVideoStream();

    public native boolean grabFrame(Frame frame) throws FFmpegException ;
    private native boolean grabFrame1(Frame frame, boolean doVideo, boolean doAudio) throws FFmpegException ;

    private native boolean nativeAllocate(String filePath);
    private native boolean nativeDeallocate();
    private native void nativeRelease();
}
