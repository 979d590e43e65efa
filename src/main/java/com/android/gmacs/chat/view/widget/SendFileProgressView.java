/*
 * Shows file-send progress by covering the image with a translucent dark pie whose uncovered wedge
 * grows clockwise from the top as progress goes from 0 to 1. smoothToProgress starts a 200 ms
 * decelerating run that onDraw advances itself, invalidating every frame and then calling the
 * listener once. Outside an animation the pie appears only when state is not STATE_NONE, and
 * progress above 1 draws nothing.
 */
package com.android.gmacs.chat.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * 文件消息发送时的进度view
 */
public class SendFileProgressView extends AppCompatImageView {

    /** The normal state. Controlled by outer caller. All state should larger than it*/
    public static final int STATE_NONE = -1024;
    /** The failed state. Controlled by outer caller.*/
    public static final int STATE_FAILED = -1000;

    /** The smooth to progress animation's listener. */
    public interface AnimListener {
        /**
         * Call when animation is finish.
         */
        void onAnimationFinish();
    }

    private RectF arcBounds = new RectF();

    /**
     * Non-null only while an animation is running.
     */
    private Anim animation;
    /**
     * During an animation onDraw writes the interpolated value here, so a new animation starts
     * from where the pie currently is.
     */
    private float progress;
    private int state = STATE_NONE;
    private Paint paint;

    public SendFileProgressView(Context context) {
        this(context, null);
    }

    public SendFileProgressView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SendFileProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setColor(Color.parseColor("#80000000"));
        paint.setAntiAlias(true);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (progress > 1f) {
            return;
        }

        int cx = getWidth() / 2;
        int cy = getHeight() / 2;
        // The bounds are 1.42 times the view size, a little over the diagonal ratio, so the circle
        // covers the corners. A 100x100 view gives bounds from -21 to 121 on both axes.
        int rx = (int) (1.42 * getWidth());
        int ry = (int) (1.42 * getHeight());
        arcBounds.left = cx - rx / 2;
        arcBounds.top = cy - ry / 2;
        arcBounds.right = cx + rx / 2;
        arcBounds.bottom = cy + ry / 2;

        if (animation != null) {
            long passTime = SystemClock.uptimeMillis() - animation.startTime;
            if (passTime <= animation.duration) {
                // The animation is not finish
                float p = animation.interpolator.getInterpolation(passTime * 1f / animation.duration);
                float pg = (animation.toProgress - animation.fromProgress) * p + animation.fromProgress;
                // Sweeps counter-clockwise from the top by the part still left: at 0.25 the sweep
                // is -270 degrees; at 1 it is 0.
                canvas.drawArc(arcBounds, -90f, -(360f - pg*360f),true, paint);
                progress = pg;
                invalidate();
                return;
            } else {
                // The animation is finish
                progress = animation.toProgress;
                AnimListener listener = animation.listener;
                animation.listener = null;
                animation = null;
                if (listener != null) {
                    // The listener is cleared, then called once, so later draws do not repeat it.
                    listener.onAnimationFinish();
                }
            }
        }

        if (state != STATE_NONE) {
            canvas.drawArc(arcBounds, -90f, -(360f - progress*360f),true, paint);
        }
    }

    /**
     * A running animation is not stopped, and its next frame overwrites this value.
     */
    public void setProgress(float progress) {
        if (progress != this.progress) {
            this.progress = progress;
            invalidate();
        }
    }

    public void setState(int state) {
        if (state != this.state) {
            this.state = state;
            invalidate();
        }
    }

    public void smoothToProgress(float progress, AnimListener listener) {
        // Moves forward only: a target at or below the current progress is ignored and its
        // listener is never called. A call made mid-animation restarts from the current progress
        // and replaces the pending listener without calling it.
        if (progress > this.progress) {
            if (animation == null) {
                animation = new Anim();
            }
            animation.fromProgress = this.progress;
            animation.toProgress = progress;
            animation.startTime = SystemClock.uptimeMillis();
            animation.listener = listener;

            invalidate();
        }
    }

    private class Anim {
        private long startTime;
        private long duration;
        private float fromProgress;
        private float toProgress;
        private Interpolator interpolator;
        private AnimListener listener;

        Anim() {
            duration = 200L;
            startTime = SystemClock.uptimeMillis();
            interpolator = new DecelerateInterpolator();
        }

    }
}
