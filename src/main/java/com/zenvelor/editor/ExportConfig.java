/*
 * Export settings for rendering an edited video. Output size, bit rate, encoder format and save
 * path are fixed through the Builder. Volumes, speed, rotation and display mode have public
 * setters and can change after construction. build() chooses between adaptive resolution and a
 * fixed size that is rounded up to multiples of 16.
 */
package com.zenvelor.editor;

public class ExportConfig {

    //默认宽
    public static final int DEFAULT_WIDTH = 540;
    //默认高
    public static final int DEFAULT_HEIGHT = 960;
    //默认比特率
    public static final Integer DEFAULT_BIT_RATE = 1200 * 1000;
    //默认视频音量
    public static final float DEFAULT_VIDEO_VOLUME = 0.5f;
    //默认音乐音量
    public static final float DEFAULT_MUSIC_VOLUME = 0.5f;
    //默认编码格式
    public static final int DEFAULT_ENCODER_FORMAT = 1;
    //默认显示模式
    public static final int DEFATULT_DISPLAY_MODE = 2;
    //默认旋转角度
    public static final int DEFATULT_VIDEO_DEGREE = 0;
    //默认变速
    public static final float DEFAULT_VIDEO_SPEED = 1.0f;


    /**
     * Stay 0 when adaptive resolution is chosen; otherwise each holds the rounded builder value.
     */
    private int width;
    private int height;
    /**
     * 比特率
     */
    private int bitRate;

    /**
     * 视频原音音量
     */
    private float videoVolume = DEFAULT_VIDEO_VOLUME;

    /**
     * 音乐音量
     */
    private float musicVolume = DEFAULT_MUSIC_VOLUME;

    /**
     * 视频变速
     */
    private float speed = DEFAULT_VIDEO_SPEED;
    /**
     * 编码格式
     */
    private int encoderFormat;

    /**
     * 显示模式
     */
    private int displayMode;

    /**
     * 视频保存路径
     */
    private String videoSavePath;

    /**
     * 是否采取自适应分辨率
     * 若宽高均配置为0  则启动自适应分辨率策略
     */
    private boolean adaptiveResolution = true;

    /**
     * 输出旋转角度
     */
    private int degree;

    /**
     * Private, so instances come from Builder.build(); fields without initializers start at 0 or
     * null.
     */
    private ExportConfig() {
    }

    public boolean isAdaptiveResolution() {
        return adaptiveResolution;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public float getSpeed() {
        return speed;
    }

    public int getDegree() {
        return degree;
    }

    public int getBitRate() {
        return bitRate;
    }


    public int getEncoderFormat() {
        return encoderFormat;
    }

    public String getVideoSavePath() {
        return videoSavePath;
    }

    public float getVideoVolume() {
        return videoVolume;
    }

    public float getMusicVolume() {
        return musicVolume;
    }

    public int getDisplayMode() {
        return displayMode;
    }

    /**
     * 设置视频音量
     *
     * @param volume
     */
    public void setVideoVolume(float volume) {
        this.videoVolume = volume;
    }

    /**
     * 设置音乐音量
     *
     * @param volume
     */
    public void setMusicVolume(float volume) {
        this.musicVolume = volume;
    }

    /**
     * 设置视频变速
     * @param speed 变速倍数
     */
    public void setVideoSpeed(float speed) {
        this.speed = speed;
    }

    /**
     * 设置视频输出角度
     * @param degree 旋转角度
     */
    public void setVideoDegree(int degree) {
        this.degree = degree;
    }


    /**
     * 设置显示模式
     *
     * @param displayMode
     */
    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }


    public static class Builder {
        /**
         * Both default dimensions are non-zero, so a default build uses a fixed size; set both to
         * 0 to get adaptive resolution.
         */
        private int width = DEFAULT_WIDTH;
        private int height = DEFAULT_HEIGHT;
        private int bitRate = DEFAULT_BIT_RATE;
        /**
         * No default, so the path is null unless setVideoSavePath is called.
         */
        private String videoSavePath;
        private int encoderFormat = DEFAULT_ENCODER_FORMAT;

        public Builder() {
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setBitRate(int bitRate) {
            this.bitRate = bitRate;
            return this;
        }

        public Builder setEncoderFormat(int encoderFormat) {
            this.encoderFormat = encoderFormat;
            return this;
        }

        public Builder setVideoSavePath(String videoSavePath) {
            this.videoSavePath = videoSavePath;
            return this;
        }

        public ExportConfig build() {
            ExportConfig config = new ExportConfig();
            // Rounds each dimension up to a multiple of 16: 540 gives (555/16)*16 = 544, and 960
            // stays 960. Only zero for both keeps adaptive mode. Width 0 with height 720 gives a
            // fixed 0x720, because (0+15)/16 truncates to 0.
            if (width != 0 || height != 0) {
                config.adaptiveResolution = false;
                config.width = ((width + 15) / 16) * 16;
                config.height = ((height + 15) / 16) * 16;
            }

            config.bitRate = bitRate;
            config.encoderFormat = encoderFormat;
            config.videoSavePath = videoSavePath;
            return config;
        }
    }


}
