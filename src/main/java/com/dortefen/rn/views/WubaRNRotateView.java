/*
 * A spinner ImageView whose startAnimation runs an endless turn about the view's centre and whose
 * stopAnimation clears it.
 */
package com.dortefen.rn.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/**
 * The spinner of WubaRNNativeLoadingLayout: its image turns while started.
 */
public class WubaRNRotateView extends ImageView implements IWubaRNLoadingAnimation {

    public WubaRNRotateView(Context context) {
        super(context);
    }

    public WubaRNRotateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void startAnimation() {
        // Pivots of 0.5 relative to self put the turning point at the middle of the view, whatever
        // its size.
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(800);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        // This calls View.startAnimation(Animation), not the no-argument method, so there is no
        // recursion; each turn takes 800 ms at even speed.
        startAnimation(rotate);
    }

    @Override
    public void stopAnimation() {
        clearAnimation();
    }
}
