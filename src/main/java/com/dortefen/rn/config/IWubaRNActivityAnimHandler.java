package com.dortefen.rn.config;

/**
 * Animations for opening and closing RN activities, replacing the SDK's defaults.
 */
public interface IWubaRNActivityAnimHandler {
    int getActivityOpenEnterAnim();

    int getActivityOpenExitAnim();

    int getActivityCloseEnterAnim();

    int getActivityCloseExitAnim();
}
