/*
 * Holds recording settings that can be created only through the nested Builder, since the
 * constructor is private and the class exposes getters only. The builder starts from the DEFAULT_
 * constants, lets callers override values by chained setters, and build() copies them into a new
 * instance while normalising the input pixel format. The deprecated recorder and frame accessors
 * store nothing; they read the current names from RecorderCodecManager.
 */
package com.zenvelor.recorder;

import android.media.MediaRecorder;

public class RecorderParameters {

    /**
     * Defaults give a 360 by 360 recording at 24 frames per second and 800000 bits per second,
     * without effects or voice change.
     */
    public static final int DEFAULT_WIDTH = 360;
    public static final int DEFAULT_HEIGHT = 360;
    public static final int DEFAULT_ENCODER_FORMAT = 1;
    @Deprecated
    public static final String DEFAULT_RECORDER = "FFmpegRecorder";
    @Deprecated
    public static final String DEFAULT_FRAME = "FFmpegFrame";
    public static final int DEFAULT_INPUT_PIXEL_FORMAT = 43;
    public static final int DEFAULT_FRAME_RATE = 24;
    public static final int DEFAULT_BIT_RATE = 800000;
    public static final boolean DEFAULT_USE_EFFECT = false;
    public static final boolean DEFAULT_USE_SOUND_TOUCH = false;
    public static final boolean DEFAULT_ENCODE_DEVICE_ORIENT = false;
    // 录制的音频源
    public static final int DEFAULT_AUDIO_SOURCE = MediaRecorder.AudioSource.MIC;
    public static final boolean DEFAULT_USE_AUDIO_EFFECT = true;

    private int width;  // 录制宽
    private int height;  // 录制高
    private int encoderFormat;  // 编码格式
    private int inputPixelFormat;  // 图像编码格式
    private int frameRate;  // 帧率
    private int bitRate;  // 码率
    private boolean useEffect;  //是否使用特效
    private boolean useSoundTouch;     // 是否使用变声
    private boolean encodeDeviceOrient;
    private int audioSource;//录制音频的类型,默认为麦克风(MIC)
    private boolean useAudioEffect;

    private RecorderParameters() {
    }
    public int getWidth() {
        return width;
    }
    public int getHeight() {
        return height;
    }
    public int getFrameRate() {
        return frameRate;
    }
    public int getBitRate() {
        return bitRate;
    }
    public int getInputPixelFormat() {
        return inputPixelFormat;
    }
    public int getEncoderFormat() {
        return encoderFormat;
    }
    public int getAudioSource() {
        return audioSource;
    }
    public boolean isUseEffect() {
        return useEffect;
    }
    public boolean isUseSoundTouch() {
        return useSoundTouch;
    }
    public boolean isEncodeDeviceOrient() {
        return encodeDeviceOrient;
    }
    public boolean isUseAudioEffect() {
        return useAudioEffect;
    }
    @Deprecated
    public String getRecorder() {
        return RecorderCodecManager.getCurrentMuxerName();
    }
    @Deprecated
    public String getFrame() {
        return RecorderCodecManager.getCurrentFrameName();
    }

    /**
     * Setters do no validation: zero or negative sizes, frame rates and bitrates pass through to
     * the built object unchanged.
     */
    public static class Builder {

        private int width = DEFAULT_WIDTH;
        private int height = DEFAULT_HEIGHT;
        private int encoderFormat = DEFAULT_ENCODER_FORMAT;
        private int inputPixelFormat = DEFAULT_INPUT_PIXEL_FORMAT;
        private int frameRate = DEFAULT_FRAME_RATE;
        private int bitRate = DEFAULT_BIT_RATE;
        private boolean useEffect = DEFAULT_USE_EFFECT;
        private boolean useSoundTouch = DEFAULT_USE_SOUND_TOUCH;
        private boolean encodeDeviceOrient = DEFAULT_ENCODE_DEVICE_ORIENT;
        private int audioSource = DEFAULT_AUDIO_SOURCE;
        private boolean useAudioEffect = DEFAULT_USE_AUDIO_EFFECT;

        public Builder setWidth(int width)
        {
            this.width = width;
            return this;
        }
        public Builder setHeight(int height)
        {
            this.height = height;
            return this;
        }
        public Builder setFrameRate(int frameRate)
        {
            this.frameRate = frameRate;
            return this;
        }
        public Builder setBitRate(int bitRate)
        {
            this.bitRate = bitRate;
            return this;
        }
        public Builder setInputPixelFormat(int inputPixelFormat)
        {
            this.inputPixelFormat = inputPixelFormat;
            return this;
        }
        @Deprecated
        public Builder setEncoderFormat(int encoderFormat) {
            this.encoderFormat = encoderFormat;
            return this;
        }
        @Deprecated
        public Builder setRecorder(String recorder) {
            // Ignores its argument and just returns the builder, as setFrame does.
            return this;
        }
        @Deprecated
        public Builder setFrame(String frame) {
            return this;
        }
        public Builder setUseEffect(boolean useEffect) {
            this.useEffect = useEffect;
            return this;
        }
        public Builder setUseSoundTouch(boolean useSoundTouch)
        {
            this.useSoundTouch = useSoundTouch;
            return this;
        }
        public Builder setEncodeDeviceOrient(boolean orient)
        {
            this.encodeDeviceOrient = orient;
            return this;
        }
        public Builder setAudioSource(int audioSource) {
            this.audioSource = audioSource;
            return this;
        }
        public Builder setUseAudioEffect(boolean useAudioEffect) {
            this.useAudioEffect = useAudioEffect;
            return this;
        }
        public RecorderParameters build() {
            RecorderParameters parameters = new RecorderParameters();
            parameters.width = width;
            parameters.height = height;
            parameters.frameRate = frameRate;
            parameters.bitRate = bitRate;
            parameters.useEffect = useEffect;
            parameters.useSoundTouch = useSoundTouch;
            parameters.encodeDeviceOrient = encodeDeviceOrient;
            // useEffect forces format 43 whatever was set, e.g. setInputPixelFormat(21) together
            // with setUseEffect(true) still builds 43.
            if (useEffect) {
                // This writes the builder's own field, so a later build() from the same builder
                // keeps 43 even if useEffect has been turned off again.
                inputPixelFormat = 43;
            }
            // only pixel formats 43 and 21 are accepted
            if(inputPixelFormat != 43
                    && inputPixelFormat != 21) {
                // Any other value, e.g. 17, is replaced by 43 without an error.
                inputPixelFormat = 43;
            }
            parameters.inputPixelFormat = inputPixelFormat;

            // encoderFormat, audioSource and useAudioEffect are copied unchanged; audioSource is
            // not checked against the MediaRecorder.AudioSource values.
            parameters.encoderFormat = encoderFormat;
            parameters.audioSource = audioSource;
            parameters.useAudioEffect = useAudioEffect;
            return parameters;
        }

    }
}
