/*
 * Lays out children left to right and wraps to a new line when the next child, margins included,
 * would pass the right padding edge. onMeasure and onLayout apply the same wrapping rule, so the
 * measured size matches the placement. The width is the widest line, and the height is the sum of
 * the line heights, each line as tall as its tallest child including margins. GONE children are
 * skipped in both passes.
 */
package com.android.gmacs.chat.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Tag流式布局
 */
public class LabelView extends ViewGroup {
    public LabelView(Context context) {
        this(context, null);
    }

    public LabelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LabelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();

        // Right limit measured from this view's own left edge, because child.layout takes
        // coordinates inside the parent.
        int right = r - l - paddingRight;
        int top = getPaddingTop();

        int childLeft = paddingLeft;
        int childTop = top;
        int lineMaxHeight = 0;

        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            MarginLayoutParams params = child.getLayoutParams() instanceof MarginLayoutParams ? (MarginLayoutParams) child.getLayoutParams() : new MarginLayoutParams(child.getLayoutParams());
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            int hasToNextLine = 0;
            if (child.getVisibility() == GONE) continue;
            // A child wider than the whole line also takes the wrap branch, but while
            // lineMaxHeight is still 0 it stays on the top line, so no empty line appears.
            if (childLeft + params.leftMargin + childWidth + params.rightMargin > right) {
                hasToNextLine = 1;
            }
            if (1 == hasToNextLine) {//折行显示
                childLeft = paddingLeft;
                // The new line starts below the tallest child of the previous line.
                childTop += lineMaxHeight;
                lineMaxHeight = childHeight + params.topMargin + params.bottomMargin;
            } else {
                //不折行，此时需要使用当前行中最大高度来进行后续排布
                lineMaxHeight = Math.max(lineMaxHeight, childHeight + params.topMargin + params.bottomMargin);
            }
            child.layout(childLeft + params.leftMargin, childTop + params.topMargin, childLeft + params.leftMargin + childWidth, childTop + params.topMargin + childHeight);
            // The next child starts after this child's right margin.
            childLeft += params.leftMargin + childWidth + params.rightMargin;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure only sets a provisional size, which setMeasuredDimension below replaces.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = 0;
        int height = 0;
        int eachLineWidth = 0;
        int eachLineHeight = 0;
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);//父view或者屏幕宽度，也为对LabelView限制的宽度
        int parentWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);//父view对高度的限制
        int parentHeightMode = MeasureSpec.getMode(heightMeasureSpec);
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            //对孩子进行分别的测量
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            MarginLayoutParams params = child.getLayoutParams() instanceof MarginLayoutParams ? (MarginLayoutParams) child.getLayoutParams() : new MarginLayoutParams(child.getLayoutParams());
            //得到每个孩子的宽、高（含margin)
            int childWidth = child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
            int childHeight = child.getMeasuredHeight() + params.topMargin + params.bottomMargin;
            // Example with 300px available: children 120, 120 and 100 wide fill the first line to
            // 240. Then 240 + 100 > 300 starts a second line, giving a width of 240 and a height
            // equal to both line heights added together.
            if ((eachLineWidth + childWidth) > parentWidth - getPaddingLeft() - getPaddingRight()) {
                width = Math.max(width, eachLineWidth);
                height += eachLineHeight;
                eachLineWidth = childWidth;
                eachLineHeight = childHeight;
            } else {
                eachLineHeight = Math.max(eachLineHeight, childHeight);
                eachLineWidth += childWidth;
            }
        }
        //孩子中行数的计算
        width = Math.max(width, eachLineWidth);
        // The last line is never closed inside the loop, so its width and height are added here.
        height += eachLineHeight;
        // An exact size from the parent wins; otherwise the widest line and the summed line
        // heights, plus padding, are used.
        setMeasuredDimension((parentWidthMode == MeasureSpec.EXACTLY) ? parentWidth : width + getPaddingLeft() + getPaddingRight(),
                (parentHeightMode == MeasureSpec.EXACTLY) ? parentHeight:
                height + getPaddingTop() + getPaddingBottom());
    }
}
