/*
 * Turns the end of a flip animation into a FlipEndCallback call, based on a state fixed at
 * construction. Only states 2 and 4 fire the callback. States 1, 3 and any other value do nothing,
 * as does a missing callback.
 */
package com.dortefen.loginsdk.login.animation;

import android.view.animation.Animation;

public class SwitchAnimationListener implements Animation.AnimationListener {

    private FlipEndCallback callback;
    private int state;

    public static final class AnimState {
        public static final int STATE_FIRST = 1;
        public static final int STATE_SECOND = 2;
        public static final int STATE_THIRD = 3;
        public static final int STATE_FOURTH = 4;

    }

    public SwitchAnimationListener(int state) {
        this.state = state;
    }

    public void setCallback(FlipEndCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        dispatchState(state);
    }

    /**
     * Can also be called directly to fire the state's effect without an animation; the argument
     * rather than the stored state is used.
     */
    public void dispatchState(int state) {
        switch (state) {
            case AnimState.STATE_FIRST:
                break;
            case AnimState.STATE_SECOND:
                if (callback != null) {
                    callback.onEnd();
                }
                break;
            case AnimState.STATE_THIRD:
                break;
            case AnimState.STATE_FOURTH:
                if (callback != null) {
                    callback.onEnd();
                }
                break;
        }
    }
}
