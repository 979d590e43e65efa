/*
 * Starts 3D Y-axis flips on view groups. It has two modes, each set up by a different constructor.
 * The state constructor builds a SwitchAnimationListener. flipOut and flipForward attach it, and
 * setEndCallback feeds it; flipIn and flipInReverse attach no listener. These four methods pivot
 * on the screen centre. The container constructor stores a view for animateFlip, which pivots on
 * that view's centre and hands off to FlipAnimationListener for the return half. reset clears the
 * stored references.
 */
package com.dortefen.loginsdk.login.animation;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;

import com.dortefen.loginsdk.log.LOGGER;

public class FlipController {

    /**
     * Used by the four screen-centred flips. animateFlip uses its own 150 ms.
     */
    private static final long DURATION_MS = 300;
    private SwitchAnimationListener listener;
    private FlipCallback callback;
    private ViewGroup container;
    public FlipController(Context context, int state) {
        listener = new SwitchAnimationListener(state);
    }

    public void setCallback(FlipCallback callback) {
        this.callback = callback;
    }

    public void flipOut(ViewGroup contentArea, Context context) {
        Point point = getScreenSize(context);
        // Turns away from flat to -90 degrees, leaving the view edge-on. fillAfter holds it there
        // until it is flipped back in.
        startFlipWithCallback(contentArea, 0, -90, point);

    }


    public void flipIn(ViewGroup mContainer, Context context) {
        Point point = getScreenSize(context);
        startFlip(mContainer, 90, 0, point);
    }

    public void flipInReverse(ViewGroup mContainer, Context context) {
        Point point = getScreenSize(context);
        startFlip(mContainer, -90, 0, point);
    }

    private void startFlip(ViewGroup contentArea, float start, float end, Point point) {
        // Pivot example: on a 1080 by 1920 screen this gives 540, 960, whatever the view's own
        // size.
        float centerX = point.x / 2.0f;
        float centerY = point.y / 2.0f;
        LOGGER.i("centerX =" + centerX, "centerX");
        LOGGER.i("centerY =" + centerY, "centerY");
        // reverse false: the depth shrinks from 310 to 0, so the view comes forward while it
        // settles.
        final Rotate3dAnimation rotateAnimation = new Rotate3dAnimation(start, end, centerX, centerY, 310.0f, false);
        applyDefaults(rotateAnimation, null);
        contentArea.startAnimation(rotateAnimation);
    }

    /**
     * Works only on a controller built with the state constructor and before reset, since the
     * listener is created there and cleared by reset.
     */
    public void setEndCallback(FlipEndCallback callback) {
        listener.setCallback(callback);
    }

    public FlipController(ViewGroup mContainer, Context context) {
        this.container = mContainer;
    }

    private void startFlipWithCallback(ViewGroup contentArea, float start, float end, Point point) {
        float centerX = point.x / 2.0f;
        float centerY = point.y / 2.0f;
        LOGGER.i("centerX =" + centerX, "centerX");
        LOGGER.i("centerY =" + centerY, "centerY");
        // reverse true: the depth grows from 0 to 310, so the view recedes as it turns away.
        final Rotate3dAnimation rotateAnimation = new Rotate3dAnimation(start, end, centerX, centerY, 310.0f, true);
        applyDefaults(rotateAnimation, listener);
        contentArea.startAnimation(rotateAnimation);
    }

    public void flipForward(ViewGroup contentArea, Context context) {
        Point point = getScreenSize(context);
        startFlipWithCallback(contentArea, 0, 90, point);

    }


    private void applyDefaults(Rotate3dAnimation rotateAnimation, Animation.AnimationListener listener) {
        rotateAnimation.setDuration(DURATION_MS);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setInterpolator(new AccelerateInterpolator());
        rotateAnimation.setAnimationListener(listener);
    }

    /**
     * Needs a callback and the container set by the view constructor; without a callback it does
     * nothing. The first half goes from start to end, and FlipAnimationListener then runs the
     * return from ±90 to 0.
     */
    public void animateFlip(int direction, float start, float end) {
        if (callback == null) {
            return;
        }
        final float centerX = container.getWidth() / 2.0f;
        final float centerY = container.getHeight() / 2.0f;

        Animation rotation = new Rotate3dAnimation(start, end, centerX, centerY, 1000f, true);

        rotation.setDuration(150);
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        rotation.setAnimationListener(new FlipAnimationListener(callback, container, direction));

        container.startAnimation(rotation);

    }

    /**
     * Reads the display size in pixels from the context's resources. The new DisplayMetrics is
     * replaced at once by the resource one.
     */
    public static Point getScreenSize(Context context) {
        Point out = new Point();
        DisplayMetrics dm = new DisplayMetrics();
        dm = context.getResources().getDisplayMetrics();
        out.x = dm.widthPixels;
        out.y = dm.heightPixels;
        return out;
    }

    /**
     * Stops any running animation before dropping the references. After this, animateFlip returns
     * early because the callback is null.
     */
    public void reset() {
        if (container != null) {
            container.clearAnimation();
        }
        listener = null;
        container = null;
        callback = null;
    }
}
