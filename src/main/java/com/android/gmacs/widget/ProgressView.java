/*
 * Draws a translucent dark disc sized to the smaller side of the view, with a white triangle over
 * it in state 0 or a white arc in any other state. setPercent keeps percent within 0..1, and both
 * direct calls and the animator go through it. smoothToPercent runs one animator from the current
 * percent. setState(0) or a new smoothToPercent cancels a running one.
 */
package com.android.gmacs.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round progress button. State 0 (idle) shows a play/start triangle; state 1 (running) shows the
 * progress arc of percent (0 to 1).
 */
public class ProgressView extends View {

    public interface AnimListener {
        void onAnimationFinish();
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final Path triangle = new Path();
    private int state;
    private float percent;
    private ValueAnimator animator;

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        // Cancelling freezes the arc at its current value. The listener is not told, because its
        // cancelled flag blocks onAnimationFinish.
        if (state == 0 && animator != null) {
            animator.cancel();
        }
        invalidate();
    }

    public float getPercent() {
        return percent;
    }

    public void setPercent(float percent) {
        // Clamped, so 1.3 draws a full circle and -0.2 draws no arc.
        this.percent = Math.max(0f, Math.min(1f, percent));
        invalidate();
    }

    /**
     * Moves the arc to percent over 200 ms; listener (may be null) hears when it got there.
     */
    public void smoothToPercent(float target, final AnimListener listener) {
        // A second call replaces the first. The first listener never fires, because cancel marks
        // that run as cancelled before its end callback.
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(percent, Math.max(0f, Math.min(1f, target)));
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setPercent((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // Each run has its own flag. Android calls onAnimationEnd after onAnimationCancel, so
            // without the flag a cancelled run would also report finishing.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled && listener != null) {
                    listener.onAnimationFinish();
                }
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        if (size <= 0) {
            return;
        }
        // Example: a 96 px view gives an 8 px stroke and a 40 px radius, so the arc's outer edge
        // at 44 px stays inside the view.
        float stroke = size / 12f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = size / 2f - stroke;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x66000000);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setColor(Color.WHITE);
        if (state == 0) {
            float side = radius * 0.8f;
            triangle.reset();
            // The triangle points right, with its tip 0.6 side lengths right of centre and its
            // back 0.4 left, so its bulk sits near the centre.
            triangle.moveTo(cx - side * 0.4f, cy - side * 0.6f);
            triangle.lineTo(cx + side * 0.6f, cy);
            triangle.lineTo(cx - side * 0.4f, cy + side * 0.6f);
            triangle.close();
            canvas.drawPath(triangle, paint);
        } else {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
            // The arc starts at -90 degrees, the top, and sweeps clockwise; a percent of 0.25
            // draws 90 degrees.
            canvas.drawArc(oval, -90, 360 * percent, false, paint);
        }
    }
}
