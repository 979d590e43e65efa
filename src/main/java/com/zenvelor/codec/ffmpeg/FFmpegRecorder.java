/*
 * Encodes video frames and audio samples into an output file through native ffmpeg code, under
 * BaseRecorder and the editor and recorder muxer interfaces. The constructor allocates native
 * state and keeps the settings, initialize pushes them to native setters, startRecording opens
 * output, the record methods feed frames and 16-bit samples, and stopRecording stops and releases.
 * Recorded audio can be mixed with a music FFmpegGrabber under a mix mode and volume rates. Native
 * deallocation is guarded by the nativeId sentinel and can also be reached from finalize.
 */
package com.zenvelor.codec.ffmpeg;

import android.hardware.Camera;

import com.zenvelor.core.EntityGeneratorProtocol;
import com.zenvelor.core.IGrabber;
import com.zenvelor.core.recorder.BaseFrame;
import com.zenvelor.core.recorder.BaseRecorder;
import com.zenvelor.core.recorder.IEditorMuxerApi;
import com.zenvelor.core.recorder.IRecorderMuxerApi;
import com.zenvelor.core.util.LogUtils;

import java.nio.Buffer;
import java.nio.ShortBuffer;

/**
 * 基于ffmpeg 的录制器。
 * Description : 使用ffmpeg进行编码实现的录制器
 */

public class FFmpegRecorder extends BaseRecorder implements  IEditorMuxerApi,IRecorderMuxerApi{

    private static final String TAG = "FFmpegRecorder";

    static {
        // Runs Frame.loadLibrary when the class initializes, so it happens before any constructor
        // reaches nativeAllocate.
        Frame.loadLibrary();
    }

    /**
     * Reads params[2] through params[11] in constructor order (path, width, height, channels,
     * frame rate, video bitrate, quality, video codec, audio codec, sample rate). params[0] and
     * params[1] are ignored. Each int slot must hold an Integer, otherwise the cast fails.
     */
    public static class EntityGenerator implements EntityGeneratorProtocol.EntityGenerator{

        @Override
        public <ENTITY> ENTITY generateEntity(Object[] params) throws Exception {
            return (ENTITY) new FFmpegRecorder(
                    (String) params[2],
                    (int)params[3],
                    (int)params[4],
                    (int)params[5],
                    (int)params[6],
                    (int)params[7],
                    (int)params[8],
                    (int)params[9],
                    (int)params[10],
                    (int)params[11]);
        }

        @Override
        public <RESULT> RESULT invokeStaticMethod(String methodName, Object[] params) throws Exception {
            // Only "getSupportAudioType" is recognized, and it returns the boxed value of
            // getSupportAudioType; any other name yields null.
            if("getSupportAudioType".equals(methodName)){
                return (RESULT) new Integer(getSupportAudioType());
            }
            return null;
        }
    }

    /**
     * Values for setAudioMixMode, numbered 0 to 3.
     */
    public static final int AUDIO_MIX_MODE_ALL = 0;
    public static final int AUDIO_MIX_MODE_ONLY_MUSIC = 1;
    public static final int AUDIO_MIX_MODE_ONLY_OWNER = 2;
    public static final int AUDIO_MIX_MODE_MUTE = 3;

    public static final int DEFAULT_FRAME_RATE = 24;

    /**
     * Settings held in Java until initialize hands them to native code; only the ten-argument
     * constructor fills them.
     */
    private int videoCodec;
    private int videoBitrate;
    private int audioCodec;
    private int frameRate;
    private int videoQuality;
    private int audioChannels;
    private int sampleAudioRateInHz;

    private int nativeId = -1;

    /**
     * Only allocates native state; every stored setting keeps its default of 0.
     */
    public FFmpegRecorder(
            String filePath,
            int imageWidth, int imageHeight, int audioChannels){
        nativeAllocate(filePath, imageWidth, imageHeight, audioChannels);
    }
    public FFmpegRecorder(String filePath, int imageWidth, int imageHeight,
                          int audioChannels, int frameRate, int videoBitrate, int videoQuality,
                          int videoCodec, int audioCodec, int sampleAudioRateInHz
                          ){
        // Native state is allocated before the fields are stored, and none of these values reach
        // native code until initialize runs.
        nativeAllocate(filePath, imageWidth, imageHeight, audioChannels);
        this.audioChannels = audioChannels;
        this.frameRate = frameRate;
        this.videoBitrate = videoBitrate;
        this.videoQuality = videoQuality;
        this.videoCodec = videoCodec;
        this.audioCodec = audioCodec;
        this.sampleAudioRateInHz = sampleAudioRateInHz;
    }
    /**
     * 释放本地ffmpeg资源 、
     */
    @Override
    public void release() {
        LogUtils.i(TAG,"release");
        nativeRelease();
        if(hasNativeAllocation()){
            LogUtils.i(TAG,"releaseNative");
            releaseNativeAllocation();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if(hasNativeAllocation()){
            LogUtils.d(TAG,"finalize release===3");
            release();
        }
    }
    /**
     * 释放本地资源 、
     */
    private synchronized void releaseNativeAllocation() {
        nativeDeallocate();
        nativeId = -1;
    }

    public synchronized boolean hasNativeAllocation() {
        return nativeId != -1;
    }

    /**
     * set the music recorder to mix within record audio
     * @param iGrabber music mix grabber
     */
    @Override
    public void setMusicMixIGrabber(IGrabber iGrabber) {
        // The cast throws ClassCastException if the grabber is not an FFmpegGrabber.
        setMusicMixGrabber((FFmpegGrabber) iGrabber);
    }

    @Override
    public int mixAudioWithBaseFrame(BaseFrame baseFrame1, BaseFrame baseFrame2) {
        // Both arguments must be Frame instances; the native int result is returned unchanged.
        return mixAudio((Frame) baseFrame1,(Frame) baseFrame2);
    }

    @Override
    public void setRotate(int rotate) {
        // Converts the angle to decimal text, for example 90 becomes "90", for the private native
        // setter.
        setRotate(String.valueOf(rotate));
    }

    @Override
    public void swapWAndH(int rotate) {
        // Only exactly 90 or 270 swap the dimensions, so 1280x720 becomes 720x1280; any other
        // value, including -90, leaves them as they are. The width is saved first because
        // setImageWidth overwrites it.
        if(rotate == 90 || rotate == 270){
            int dstWidth = this.getImageWidth();
            this.setImageWidth(this.getImageHeight());
            this.setImageHeight(dstWidth);
        }

    }

    @Override
    public void recordFrameNoException(BaseFrame baseFrame) {
        try {
            // Native errors are printed and swallowed, but a non-Frame argument fails on the cast
            // with an unchecked exception that is not caught.
            recordFrame((Frame)baseFrame);
        } catch (FFmpegException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void initialize() {
        // The int frame rate is widened to double for the native setter; videoQuality is not
        // pushed here.
        setFrameRate(frameRate);
        setVideoBitrate(videoBitrate);
        setVideoCodec(videoCodec);
        setAudioChannels(audioChannels);
        setAudioCodec(audioCodec);
        setSampleRate(sampleAudioRateInHz);

    }
    @Override
    public void setCamera(Camera camera, int orientation, boolean needMirror) {
        // no support here
    }

    @Override
    public void setPreviewSize(int previewWidth, int previewHeight) {
        // no support here
    }
    /**
     * Exposed to generic callers through EntityGenerator.invokeStaticMethod.
     */
    public static int getSupportAudioType(){
        return 1;
    }

    @Override
    public void startRecording() {
        try {
            // If start fails, the native resources are released and the failure is rethrown, so
            // the caller does not go on feeding frames to this recorder.
            start();
        } catch (FFmpegException e) {
            LogUtils.e(TAG, "startRecording exception "+e.getMessage());
            release();
            // Wrapped unchecked because startRecording cannot declare the checked FFmpegException.
            throw new RuntimeException(e);
        }

    }


    @Override
    public void stopRecording() {
        LogUtils.i(TAG,"stopRecording");
        // The stop failure is caught before release, so native resources are released even when
        // stop throws.
        try {
            stop();
        } catch (FFmpegException e) {
            e.printStackTrace();
        }
        release();
    }

    @Override
    public void setTimeStamp(long timestamp) {
        this.setTimestamp(timestamp);
    }

    @Override
    public long getTimeStamp() {
        return this.getTimestamp();
    }

    @Override
    public void recordVideoFrame(BaseFrame baseFrame) {
        recordFrameNoException(baseFrame);
    }

    @Override
    public void recordAudioSample(short[] audioSamples, int sampleFormat, int sampleCount) {
        // Wraps only the first sampleCount shorts, which sets limit to sampleCount. A sampleCount
        // larger than the array throws here, outside the try.
        ShortBuffer audioBuffer = ShortBuffer.wrap(audioSamples, 0, sampleCount);
        try {
            // Each short is two bytes, so the byte count is limit times 2; for example, 1024
            // samples pass 2048 bytes.
            this.recordNioBufferMonoSamples(audioBuffer, sampleFormat, audioBuffer.limit() * 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // clear only resets the buffer's position and limit; the caller's array contents are left
        // untouched.
        audioBuffer.clear();
    }

    @Override
    public void recordAndMixAudioSample(short[] audioSamples, int sampleFormat, int sampleCount) {
        // Same wrapping and byte count as recordAudioSample, but the native call also mixes in the
        // music set through setMusicMixGrabber.
        ShortBuffer audioBuffer = ShortBuffer.wrap(audioSamples, 0, sampleCount);
        try {
            this.recordAndMixNioBufferMonoSamples(audioBuffer, sampleFormat, audioBuffer.limit() * 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        audioBuffer.clear();
    }


    public native void recordAndMixNioBufferMonoSamples(Buffer samples, int sampleFormat ,int bytes) throws FFmpegException;

    public native int mixAudio(Frame record, Frame music);
    public native void mixAudios(Frame dstFrame,Frame[] framesToMix);

    public native void setMusicMixGrabber(FFmpegGrabber grabber);

    /**
     * set the src whether has audio stream
     * @param hasAudio has audio stream
     */
    @Override
    public native void setSourceHasAudioStream(boolean hasAudio);
    /**
     * set the total time
     * @param timeTotal time total
     */
    @Override
    public native void setTimeTotal(long timeTotal);
    /**
     * set the music audio volume in Recording
     * @param musicRate music audio volume
     * @param ownerRate self audio volume
     */
    @Override
    public native void setMusicMixVolumeRate(double musicRate, double ownerRate);


    /**
     * set record audio mix mode
     * @param mixMode current mix mode
     */
    @Override
    public native void setAudioMixMode(int mixMode);

    @Override
    public native void recordEmptyFrame(long timestamp);


    public native void setFrameRate(double frameRate);
    public native void setImageWidth(int imageWidth);
    public native void setImageHeight(int imageHeight);
    private native void setRotate(String rotate);
    public native void setVideoCodec(int videoCodec);
    public native void setVideoBitrate(int videoBitrate);

    public native void setAudioCodec(int audioCodec);
    public native void setAudioChannels(int audioChannels);
    public native void setSampleRate(int sampleRate);
    public native void setTimestamp(long timestamp);


    public native double getFrameRate();
    public native int getImageWidth();
    public native int getImageHeight();
    public native int getVideoBitrate();
    public native int getVideoCodec();

    public native int getAudioChannels();
    public native int getAudioCodec();
    public native int getSampleRate();
    public native long getTimestamp();


    public native boolean recordNioBufferMonoSamples(Buffer buffer, int sampleFormat, int bytes) throws FFmpegException ;

    private native boolean nativeAllocate(String filePath, int imageWidth, int imageHeight, int audioChannels);

    public native void start() throws FFmpegException;
    public native void stop() throws FFmpegException;

    private native boolean nativeDeallocate();
    public native void nativeRelease();
    private native void recordFrame(Frame videoFrame) throws FFmpegException;
}
