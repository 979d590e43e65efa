package com.dortefen.rn.common;

/**
 * An RN host activity whose title bar JS can float, show and hide.
 */
public interface ITitileBarPosition {
    void titleFloat(boolean isFloat);

    void showTitleBar(boolean isShow);

    void showTitleWiteAnimation(boolean isShow, boolean isAnimation);
}
