/*
 * Holds the settings of one menu button in plain fields behind chained setters, each of which
 * returns the same item. SwipeMenuLayout reads them back through the getters when it builds the
 * button.
 */
package com.android.gmacs.widget.swipeRecyclerView;

import android.content.Context;

/**
 * One button of a swipe menu: background, text and size.
 */
public class SwipeMenuItem {

    private final Context context;
    /**
     * A drawable resource id. The default of 0 leaves the button without a background, because
     * SwipeMenuLayout only applies nonzero values.
     */
    private int background;
    private String text;
    /**
     * Opaque black in ARGB, used unless setTextColor is called.
     */
    private int textColor = 0xFF000000;
    /**
     * Width and height are passed unchanged to LinearLayout.LayoutParams, so pixel sizes and the
     * MATCH_PARENT or WRAP_CONTENT constants both work.
     */
    private int width;
    private int height;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    public SwipeMenuItem setBackground(int resId) {
        background = resId;
        return this;
    }

    public SwipeMenuItem setText(String text) {
        this.text = text;
        return this;
    }

    public SwipeMenuItem setTextColor(int color) {
        textColor = color;
        return this;
    }

    public SwipeMenuItem setWidth(int width) {
        this.width = width;
        return this;
    }

    public SwipeMenuItem setHeight(int height) {
        this.height = height;
        return this;
    }

    public Context getContext() {
        return context;
    }

    public int getBackground() {
        return background;
    }

    public String getText() {
        return text;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
