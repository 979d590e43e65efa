/*
 * Holds the editor's output width, height, display mode and SoundTouch speed-change flag.
 * Instances come only from the nested Builder, which starts each value at the matching DEFAULT_
 * constant and copies its current values in build(). The class has getters but no setters, so a
 * built object keeps the values it was built with.
 */
package com.zenvelor.editor;

public class EditorParameters {

    //默认宽
    public static final int DEFAULT_WIDTH = 540;
    //默认高
    public static final int DEFAULT_HEIGHT = 960;
    //默认变速是否使用SoundTouch
    public static final boolean DEFAULT_USE_SOUND_TOUCH = false;
    //默认模式
    public static final int DEFAULT_DISPLAY_MODE = 1;

    /**
     * 宽高
     */
    private int width;
    private int height;

    /**
     * 显示模式
     */
    private int displayMode;

    /**
     * 操作时是否使用SoundTouch变速
     */
    private boolean useSoundTouch;

    /**
     * Private, so Builder.build() is the only way to create an instance, and it writes the fields
     * directly.
     */
    private EditorParameters() {
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getDisplayMode() {
        return displayMode;
    }

    public boolean isUseSoundTouch() {
        return useSoundTouch;
    }

    /**
     * Each setter returns this so calls can be chained, and no value is range-checked. Values left
     * unset keep their defaults: new Builder().build() gives 540x960, display mode 1 and
     * SoundTouch off.
     */
    public static class Builder {
        private int width = DEFAULT_WIDTH;
        private int height = DEFAULT_HEIGHT;
        private boolean useSoundTouch = DEFAULT_USE_SOUND_TOUCH;
        private int displayMode = DEFAULT_DISPLAY_MODE;

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setDisplayMode(int displayMode) {
            this.displayMode = displayMode;
            return this;
        }

        public Builder setUseSoundTouch(boolean useSoundTouch) {
            this.useSoundTouch = useSoundTouch;
            return this;
        }

        /**
         * Each call creates a new object, so one builder can produce several independent
         * instances.
         */
        public EditorParameters build() {
            EditorParameters parameters = new EditorParameters();

            parameters.width = width;
            parameters.height = height;

            parameters.useSoundTouch = useSoundTouch;
            parameters.displayMode = displayMode;

            return parameters;
        }
    }
}
