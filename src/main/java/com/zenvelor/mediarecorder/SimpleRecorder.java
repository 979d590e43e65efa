/*
 * Records camera video and microphone audio into an MPEG-4 file (H.264 and AAC) through Android's
 * MediaRecorder. A constructor stores the output settings and creates the recorder with an error
 * listener. setCamera must then supply the camera, its preview rotation and its facing before
 * initialize sets the size, rotation hint, bitrate and output path. startRecording prepares and
 * starts the recorder. stopRecording, a failed start or reaching the duration limit each release
 * it, and because release nulls the recorder field, each instance records at most once.
 */
package com.zenvelor.mediarecorder;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;

import com.zenvelor.core.EntityGeneratorProtocol;
import com.zenvelor.core.recorder.BaseRecorder;
import com.zenvelor.core.recorder.IRecorderMuxerApi;
import com.zenvelor.core.util.LogUtils;

import java.io.IOException;

public class SimpleRecorder extends BaseRecorder implements IRecorderMuxerApi {

    private static final String TAG = SimpleRecorder.class.getSimpleName();

    private MediaRecorder mediaRecorder;
    private String savePath;
    private BaseRecorder.InfoEvents infoEvents;
    private BaseRecorder.ErrorEvents errorEvents;
    private Camera camera;
    private int videoWidth;
    private int videoHeight;
    private int frameRate;
    private int videoBitrate;
    private int videoCodec;
    private int audioCodec;
    private int maxDuration;
    private int videoRotation;
    private int deviceOrient;
    private int previewDegree;
    private boolean isFront;

    /**
     * Delegates to the settings-only constructor, then stores the callbacks. The error listener
     * created there reads errorEvents only when an error fires, so assigning it afterwards still
     * takes effect.
     */
    public SimpleRecorder (
                             InfoEvents infoEvents,
                             ErrorEvents errorEvents,
                             String savePath,
                             int outputWidth,
                             int outputHeight,
                             int frameRate,
                             int videoBitrate,
                             int videoCodec,
                             int audioCodec,
                             int deviceOrient,
                             int maxDuration
                             ) {
        this(savePath,outputWidth,outputHeight,frameRate,videoBitrate,videoCodec,audioCodec,deviceOrient,maxDuration);
        this.infoEvents = infoEvents;
        this.errorEvents = errorEvents;
    }

    public SimpleRecorder (
            String savePath,
            int outputWidth,
            int outputHeight,
            int frameRate,
            int videoBitrate,
            int videoCodec,
            int audioCodec,
            int deviceOrient,
            int maxDuration
    ) {
        if (mediaRecorder == null) {
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    if (SimpleRecorder.this.errorEvents != null) {
                        // Every MediaRecorder error is reported as code 327937, with only the what
                        // value in the message; extra is not passed on.
                        SimpleRecorder.this.errorEvents.onError(327937,"MediaRecorder异常：" + what);
                    }
                }
            });
        }
        this.savePath = savePath;

        this.videoWidth = outputWidth;
        this.videoHeight = outputHeight;

        this.frameRate = frameRate;
        this.videoBitrate = videoBitrate;
        this.videoCodec = videoCodec;
        this.audioCodec = audioCodec;
        this.deviceOrient = deviceOrient;
        this.maxDuration = maxDuration;

    }

    /**
     * Does nothing; the recorded size comes from the constructor's output width and height.
     */
    @Override
    public void setPreviewSize(int width, int height) {

    }



    /**
     * Returns without configuring unless the recorder exists and setCamera has supplied a camera.
     * Otherwise it resets the recorder, drops the preview callback, stops the preview and unlocks
     * the camera so MediaRecorder can take it over. It then calls the setters in the order
     * MediaRecorder demands: sources, output format, encoders, and after those the limit, size,
     * rotation, bitrate and file.
     */
    @Override
    public void initialize() {

        if (null == mediaRecorder || null == camera)
            return;

        mediaRecorder.reset();
        camera.setPreviewCallback(null);
        // Either call can throw RuntimeException depending on the camera's state; the exception is
        // ignored so configuration continues.
        try {
            camera.stopPreview();
            camera.unlock();
        } catch (RuntimeException re) {
            //ignore
        }
        mediaRecorder.setCamera(camera);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // Zero or a negative value means no limit; otherwise the value is in milliseconds.
        if (this.maxDuration > 0) {
            mediaRecorder.setMaxDuration(maxDuration);
        }
        mediaRecorder.setOnInfoListener(infoListener);


        // A sideways preview swaps the dimensions, e.g. 720x1280 with previewDegree 90 is set as
        // 1280x720.
        if (previewDegree == 90 || previewDegree == 270) {
            mediaRecorder.setVideoSize(videoHeight, videoWidth);
        } else {
            mediaRecorder.setVideoSize(videoWidth, videoHeight);
        }
        LogUtils.d(TAG, "simplearecorder setVideoSize" + videoWidth + " " + videoHeight + " " +previewDegree);

        // Adds a quarter turn to the device orientation and wraps at 360: 0 becomes 90, and 270
        // becomes 0.
        int orient = (deviceOrient + 90) % 360;

        int tempOrientation;


        //前置摄像头
        if (isFront) {
            //预览旋转90度的case
            if (previewDegree == 90) {
                // Front camera with a 90-degree preview: from API 26 (O), orient 90 and 270 pass
                // through and other values gain a half turn (0 gives 180). Below O, 0 gives 180,
                // 270 stays, and 90 or 180 give 90.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (orient == 90) {

                        tempOrientation = 90;
                    } else if (orient == 270) {

                        tempOrientation = 270;
                    } else {

                        tempOrientation = (orient + 180) % 360;
                    }

                } else {
                    if (orient == 0) {

                        tempOrientation = 180;
                    } else if (orient == 270) {

                        tempOrientation = 270;
                    } else {

                        tempOrientation = 90;
                    }
                }
            }
            else {

                // Front camera with any other preview rotation: 90 and 270 trade places, while 0
                // and 180 pass through.
                if (orient == 90) {

                    tempOrientation = 270;
                } else if (orient == 270) {

                    tempOrientation = 90;
                } else {

                    tempOrientation = orient;
                }


            }
            //后置摄像头
        } else {
            // Back camera: only a 270-degree preview on API 26 and up adds a half turn (orient 90
            // gives 270); otherwise orient is used unchanged.
            if ((previewDegree == 270) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {

                tempOrientation = (orient + 180) % 360;
            } else {
                tempOrientation = orient;
            }
        }
        videoRotation = tempOrientation;
        LogUtils.d(TAG, "startRecord mediaRecorder setOrientHit "
                + "orient = " + orient + " mVideoRotation = " + videoRotation + " mDeviceOrient = " + deviceOrient
                + " mVideoBitrate=" + videoBitrate + " videoPath=" + savePath);

        // Written as rotation metadata in the file. MediaRecorder accepts only 0, 90, 180 or 270,
        // which the mapping above yields whenever deviceOrient is a multiple of 90.
        mediaRecorder.setOrientationHint(videoRotation);
        mediaRecorder.setVideoEncodingBitRate(videoBitrate);
        mediaRecorder.setOutputFile(savePath);
    }

    /**
     * prepare must come before start. On failure the recorder is released and the error is
     * reported as 327938 for IllegalStateException, 327939 for IOException or 327940 for any other
     * RuntimeException. The IllegalStateException catch must stay ahead of its supertype's catch.
     * If this is called after release, the call on the null recorder lands in the last branch.
     */
    @Override
    public void startRecording() {
        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            releaseMediaRecord();
            if (errorEvents != null) {
                errorEvents.onError(327938,e.getMessage());
            }
        } catch (IOException e) {
            e.printStackTrace();
            releaseMediaRecord();
            if (errorEvents != null) {
                errorEvents.onError(327939,e.getMessage());
            }
        } catch (RuntimeException re) {
            releaseMediaRecord();
            if (errorEvents != null) {
                errorEvents.onError(327940,re.getMessage());
            }
        }
    }

    @Override
    public void stopRecording() {
        releaseMediaRecord();
    }

    /**
     * A second call finds the field null and does nothing. Listeners are cleared first, so events
     * raised while stopping no longer reach infoEvents or errorEvents.
     */
    public void releaseMediaRecord() {
        if (mediaRecorder != null) {
            mediaRecorder.setOnErrorListener(null);
            mediaRecorder.setOnInfoListener(null);
            mediaRecorder.setPreviewDisplay(null);
            try {
                // stop throws when recording never started or produced no data. The recorder is
                // then still released in finally.
                mediaRecorder.stop();
            } catch (RuntimeException re) {
                re.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (mediaRecorder != null) {
                    mediaRecorder.release();
                }
                mediaRecorder = null;
            }
        }
    }

    /**
     * Must be called before initialize. videoOrientation is the preview rotation in degrees that
     * drives the size swap and the rotation mapping, and isFront selects the front-camera mapping.
     */
    @Override
    public void setCamera(Camera camera, int videoOrientation, boolean isFront) {
        this.camera = camera;
        this.previewDegree = videoOrientation;
        this.isFront = isFront;
    }

    /**
     * On the max-duration event it releases the recorder, sets maxDuration to -1 so the positive
     * check in initialize skips the limit, and then reports INFO_STATE_MAX_RECORD. Other info
     * events are ignored.
     */
    private MediaRecorder.OnInfoListener infoListener = new MediaRecorder.OnInfoListener() {
        @Override
        public void onInfo(MediaRecorder mr, int what, int extra) {
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                stopRecording();
                maxDuration = -1;
                if (infoEvents != null) {
                    infoEvents.onState(INFO_STATE_MAX_RECORD);
                }
            }
        }
    };

    /**
     * Builds a SimpleRecorder from the 15-slot array that RecorderCodecManager.getRecorder packs,
     * skipping slots 5 (audioChannels), 8 (videoQuality), 11 (sample rate) and 14 (colorFormat).
     * The Integer casts unbox, so a null in any numeric slot that is used throws
     * NullPointerException.
     */
    public static class SimpleRecorderEntityGenerator implements EntityGeneratorProtocol.EntityGenerator {

        @Override
        public <ENTITY> ENTITY generateEntity(Object[] params) throws Exception {
            return (ENTITY) new SimpleRecorder((BaseRecorder.InfoEvents) params[0], (BaseRecorder.ErrorEvents) params[1], (String) params[2], (Integer)params[3], (Integer)params[4], (Integer)params[6], (Integer)params[7], (Integer)params[9], (Integer)params[10], (Integer)params[12], (Integer)params[13]);
        }

        /**
         * Returns null for every method name.
         */
        @Override
        public <RESULT> RESULT invokeStaticMethod(String methodName, Object[] params) throws Exception {
            return null;
        }
    }
}
