/*
 * Wraps one list item in a horizontal scroller whose only child is a row holding the item and,
 * after it, a row of menu buttons. onMeasure stretches the item to the scroller's width, so the
 * menu starts off screen and scrolling right by the menu's width reveals it. The menu row only
 * joins the layout in setContent. setMenu rebuilds the buttons on each call, so a recycled layout
 * can be bound again.
 */
package com.android.gmacs.widget.swipeRecyclerView;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * An item with a menu on its right: dragging the item left reveals the buttons; on release it
 * snaps open when dragged past half the menu, else closed.
 */
@SuppressLint("ViewConstructor")
class SwipeMenuLayout extends HorizontalScrollView {

    /**
     * Reports a tap together with the button's index in the menu, counted from 0 in the order the
     * items were added.
     */
    interface OnMenuButtonClick {
        void onClick(SwipeMenuLayout layout, int buttonIndex);
    }

    private final LinearLayout row;
    private final LinearLayout menu;
    private View content;

    SwipeMenuLayout(Context context) {
        super(context);
        setHorizontalScrollBarEnabled(false);
        // With over-scroll off, a drag past either end shows no glow or stretch.
        setOverScrollMode(OVER_SCROLL_NEVER);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        menu = new LinearLayout(context);
        menu.setOrientation(LinearLayout.HORIZONTAL);
    }

    void setContent(View view) {
        content = view;
        row.addView(view);
        row.addView(menu, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    View getContent() {
        return content;
    }

    void setMenu(SwipeMenu swipeMenu, final OnMenuButtonClick click) {
        // Old buttons are cleared first, so rebinding a recycled layout does not stack a second
        // set.
        menu.removeAllViews();
        int index = 0;
        for (SwipeMenuItem item : swipeMenu.getMenuItems()) {
            // Copied into a final local so that each listener keeps its own index while index goes
            // on counting.
            final int buttonIndex = index++;
            TextView button = new TextView(getContext());
            button.setText(item.getText());
            button.setTextColor(item.getTextColor());
            button.setGravity(Gravity.CENTER);
            // A background of 0 means none is set, and the TextView keeps its default.
            if (item.getBackground() != 0) {
                button.setBackgroundResource(item.getBackground());
            }
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    click.onClick(SwipeMenuLayout.this, buttonIndex);
                }
            });
            menu.addView(button, new LinearLayout.LayoutParams(item.getWidth(), item.getHeight()));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The item itself takes the list's full width; the menu lies beyond it.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Only the content's LayoutParams width is changed, and only when it differs, before super
        // measures the row with it. Example: a 1080 px list makes the content 1080 px wide, so the
        // row is 1080 px plus the menu width and scrollX 0 shows just the item.
        if (content != null && width > 0 && content.getLayoutParams() != null && content.getLayoutParams().width != width) {
            content.getLayoutParams().width = width;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    boolean isOpen() {
        // Any scroll past 0 counts as open, including a partial drag.
        return getScrollX() > 0;
    }

    void close() {
        smoothScrollTo(0, 0);
    }

    void open() {
        // The menu width is the farthest scroll offset, because the row is the content width plus
        // the menu width.
        smoothScrollTo(menu.getWidth(), 0);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // super runs first so that dragging and flinging work as usual; the snap is then applied
        // on lift or cancel. Example: with a 300 px menu, a release at 160 opens to 300, and a
        // release at 150 closes, because 150 is not greater than 150.
        boolean handled = super.onTouchEvent(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (getScrollX() > menu.getWidth() / 2) {
                open();
            } else {
                close();
            }
        }
        return handled;
    }
}
