/*
 * Parcelable set of seven flags describing web screen options: orientation, full screen, title bar
 * transparency, score button, going back, closing and swipe back. It can be built through the
 * constructors or the nested Builder, or restored from a Parcel. Each flag travels as one byte, 1
 * for true and 0 for false.
 */
package com.valmevio.weblib.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class UIConfig implements Parcelable {
    public boolean screenHorizontal = false;
    public boolean fullScreen = false;
    public boolean titleBarTransparent = false;
    public boolean isShowScoreButton = false;
    public boolean canGoBack = false;
    public boolean canCloseWeb = true;
    public boolean canSwipeBack = true;

    public UIConfig() {
    }

    /**
     * Fills the three layout flags and takes the defaults for the rest: canGoBack false,
     * canCloseWeb and canSwipeBack true, and isShowScoreButton left false.
     */
    public UIConfig(boolean screenHorizontal, boolean fullScreen, boolean titleBarTransparent) {
        this(screenHorizontal, fullScreen, titleBarTransparent, false, true, true);
    }

    public UIConfig(boolean screenHorizontal, boolean fullScreen, boolean titleBarTransparent, boolean canGoBack, boolean canCloseWeb, boolean canSwipeBack) {
        this.screenHorizontal = screenHorizontal;
        this.fullScreen = fullScreen;
        this.titleBarTransparent = titleBarTransparent;
        this.canGoBack = canGoBack;
        this.canCloseWeb = canCloseWeb;
        this.canSwipeBack = canSwipeBack;
    }

    public UIConfig(Parcel in) {
        // Byte order is fixed: the six constructor flags come first, then isShowScoreButton last,
        // even though it is declared fourth. Reads and writes must stay in this same order.
        screenHorizontal = in.readByte() != 0;
        fullScreen = in.readByte() != 0;
        titleBarTransparent = in.readByte() != 0;
        canGoBack = in.readByte() != 0;
        canCloseWeb = in.readByte() != 0;
        canSwipeBack = in.readByte() != 0;
        isShowScoreButton = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (screenHorizontal ? 1 : 0));
        dest.writeByte((byte) (fullScreen ? 1 : 0));
        dest.writeByte((byte) (titleBarTransparent ? 1 : 0));
        dest.writeByte((byte) (canGoBack ? 1 : 0));
        dest.writeByte((byte) (canCloseWeb ? 1 : 0));
        dest.writeByte((byte) (canSwipeBack ? 1 : 0));
        dest.writeByte((byte) (isShowScoreButton ? 1 : 0));
    }

    public static final Creator<UIConfig> CREATOR = new Creator<UIConfig>() {
        @Override
        public UIConfig createFromParcel(Parcel in) {
            return new UIConfig(in);
        }

        @Override
        public UIConfig[] newArray(int size) {
            return new UIConfig[size];
        }
    };


    /**
     * Fluent builder over one UIConfig instance; each setter changes that instance and returns the
     * builder for chaining.
     */
    public static class Builder {
        public UIConfig uiConfig = new UIConfig();

        public Builder setScreenHorizontal(boolean screenHorizontal) {
            this.uiConfig.screenHorizontal = screenHorizontal;
            return this;
        }

        public Builder setFullScreen(boolean fullScreen) {
            this.uiConfig.fullScreen = fullScreen;
            return this;
        }

        public Builder setTitleBarTransparent(boolean titleBarTransparent) {
            this.uiConfig.titleBarTransparent = titleBarTransparent;
            return this;
        }

        public Builder setCanGoBack(boolean canGoBack) {
            this.uiConfig.canGoBack = canGoBack;
            return this;
        }

        public Builder setCanCloseWeb(boolean canCloseWeb) {
            this.uiConfig.canCloseWeb = canCloseWeb;
            return this;
        }

        public Builder setCanSwipeBack(boolean canSwipeBack) {
            this.uiConfig.canSwipeBack = canSwipeBack;
            return this;
        }

        public Builder setShowScoreButton(boolean showScoreButton) {
            this.uiConfig.isShowScoreButton = showScoreButton;
            return this;
        }

        /**
         * Overwrites four flags with fixed values whatever setters ran before, keeping only the
         * orientation, full screen and title bar settings. Example:
         * setCanGoBack(true).buildDefaultConfig() still yields canGoBack false.
         */
        public UIConfig buildDefaultConfig() {
            this.uiConfig.canCloseWeb = true;
            this.uiConfig.canGoBack = false;
            this.uiConfig.canSwipeBack = true;
            this.uiConfig.isShowScoreButton = false;
            return this.uiConfig;
        }

        /**
         * Returns the builder's own instance, not a copy, so later setter calls on the same
         * builder also change a config already returned.
         */
        public UIConfig build() {
            return this.uiConfig;
        }
    }
}
