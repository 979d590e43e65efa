/*
 * Chains the second half of a two-step card flip. When the first rotation ends, it posts a
 * runnable to the container. That runnable turns the container from ±90 degrees back to 0 around
 * the container's centre over 250 ms, and reports the start and end of that half to a
 * FlipCallback. A direction of 0 or more counts as forward and starts at 90 degrees. Any negative
 * direction counts as backward and starts at -90.
 */
package com.dortefen.loginsdk.login.animation;

import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

public class FlipAnimationListener implements Animation.AnimationListener {

    private FlipCallback callback;
    private final int direction;
    private ViewGroup container;
    public FlipAnimationListener(FlipCallback callback, ViewGroup container, int direction) {

        this.direction = direction;
        this.container = container;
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
        // Posting defers the new animation to a later pass of the main loop, after the finished
        // animation's end handling has returned.
        container.post(new FlipRunnable(direction));
    }

    private class FlipRunnable implements Runnable {
        private final int direction;

        public FlipRunnable(int direction) {
            this.direction = direction;
        }

        @Override
        public void run() {
            // The pivot is the container's own centre. On a 400 by 600 view this is 200, 300.
            final float centerX = container.getWidth() / 2.0f;
            final float centerY = container.getHeight() / 2.0f;
            Animation rotation;
            if (direction > -1) {
                // reverse is false here, so the depth goes from 310 down to 0 and the view moves
                // forward while it turns flat.
                rotation = new Rotate3dAnimation(90, 0, centerX, centerY, 310.0f, false);

            } else {
                rotation = new Rotate3dAnimation(-90, 0, centerX, centerY, 310.0f, false);

            }

            rotation.setDuration(250);
            rotation.setFillAfter(true);
            rotation.setInterpolator(new DecelerateInterpolator());
            container.startAnimation(rotation);

            rotation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Uses the same direction test as the rotation, so the forward callbacks pair
                    // with the turn from 90 degrees.
                    if (direction > -1) {
                        callback.onForwardStart();

                    } else {
                        callback.onBackwardStart();
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (direction > -1) {
                        callback.onForwardEnd();
                    } else {
                        callback.onBackwardEnd();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

        }
    }

}
