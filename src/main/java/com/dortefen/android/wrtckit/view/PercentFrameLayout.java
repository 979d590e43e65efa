/*
 * Lays out its children inside a box whose position and size are percentages of the layout's own
 * size, and centres each visible child in that box. setPosition sets the four percentages,
 * onMeasure limits children to the box size, and onLayout converts the percentages into pixels.
 * With setDraggable(true), touches on the first child move the box. On release the box snaps to
 * the left or right side and is kept within 3 to 72 percent vertically.
 */
package com.dortefen.android.wrtckit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dortefen.android.wrtckit.util.WRTCEnvi;

public class PercentFrameLayout extends ViewGroup {

    /**
     * Left and top offsets of the box, as percentages of this layout's width and height.
     */
    private float percentX = 0;
    private float percentY = 0;
    /**
     * Box size as percentages; 100 fills the layout.
     */
    private float widthPercent = 100;
    private float heightPercent = 100;

    private boolean draggable;
    private boolean dragging;
    float touchDownX;
    float touchDownY;
    /**
     * In pixels; squared before it is compared with the squared distance, so a move longer than
     * 3 dp counts as a drag.
     */
    private int touchSlop = WRTCEnvi.dipToPixel(3);

    public PercentFrameLayout(Context context) {
        super(context);
    }

    public PercentFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PercentFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only the first child gets the drag listener, and only if it exists when inflation
        // finishes.
        View v = getChildAt(0);
        if (v == null) {
            return;
        }
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!draggable) {
                    return false;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownX = event.getX();
                        touchDownY = event.getY();
                        // Returning false lets the child's own touch handling, such as clicks,
                        // still receive the gesture.
                        return false;

                    case MotionEvent.ACTION_MOVE:
                        if (touchDownX != 0 && touchDownY != 0) {
                            // getX is relative to the child, which moves with each layout, so dx
                            // and dy are the finger's offset from its down point inside the child.
                            // Dividing by this layout's size turns them into percent; for example,
                            // dx of 54 px on a 1080 px width adds 5.
                            float dx = event.getX() - touchDownX;
                            float dy = event.getY() - touchDownY;
                            percentX = percentX + dx / getWidth() * 100;
                            percentY = percentY + dy / getHeight() * 100;
                            requestLayout();

                            // The box follows even small moves, but dragging is only flagged once
                            // a move passes the slop. Only a flagged drag snaps on release.
                            if (dx * dx + dy * dy > touchSlop * touchSlop) {
                                dragging = true;
                            } else {
                                return false;
                            }
                        } else {
                            return false;
                        }
                        return false;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Snaps to the nearer side: percentX 60 becomes 72 and 40 becomes 3, while
                        // percentY is clamped into 3 to 72. Returning true consumes the release,
                        // so a drag does not also count as a click.
                        if (dragging) {
                            if (percentX > 50) {
                                percentX = 72;
                            } else {
                                percentX = 3;
                            }
                            if (percentY > 72) {
                                percentY = 72;
                            }
                            if (percentY < 3) {
                                percentY = 3;
                            }
                            requestLayout();
                            dragging = false;
                            return true;
                        }

                    // A release without a drag falls through to this branch.
                    default:
                        return false;
                }
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Box size and offset in pixels. For example, width 1080, widthPercent 30 and percentX 72
        // give a box 324 px wide that starts at 777.6 px.
        float alloWidth = (r - l) * widthPercent / 100;
        float alloHeight = (b - t) * heightPercent / 100;

        float offsetLeft = (r - l) * percentX / 100;
        float offsetTop = (b - t) * percentY / 100;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }

            int cw = child.getMeasuredWidth();
            int ch = child.getMeasuredHeight();
            // Centres the child in the box; a child larger than the box starts to the left of it
            // or above it.
            int cl = (int) (offsetLeft + (alloWidth - cw) / 2);
            int ct = (int) (offsetTop + (alloHeight - ch) / 2);
            child.layout(cl, ct, cl + cw, ct + ch);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize takes the spec's size for EXACTLY and AT_MOST; Integer.MAX_VALUE applies
        // only to an UNSPECIFIED spec.
        int width = getDefaultSize(Integer.MAX_VALUE, widthMeasureSpec);
        int height = getDefaultSize(Integer.MAX_VALUE, heightMeasureSpec);
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        // Children may be at most the box size; for example, 1080 px wide at 25 percent gives 270
        // px.
        int widthSpec = MeasureSpec.makeMeasureSpec((int) (width * widthPercent / 100), MeasureSpec.AT_MOST);
        int heightSpec = MeasureSpec.makeMeasureSpec((int) (height * heightPercent / 100), MeasureSpec.AT_MOST);
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(widthSpec, heightSpec);
            }
        }
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    /**
     * Does not request a layout itself; the new values take effect on the next measure and layout
     * pass.
     */
    public void setPosition(float percentX, float percentY, float widthPercent, float heightPercent) {
        this.percentX = percentX;
        this.percentY = percentY;
        this.widthPercent = widthPercent;
        this.heightPercent = heightPercent;
    }

}
