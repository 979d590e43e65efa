package com.android.gmacs.album.view;

/**
 * Where the tapped thumbnail sits on screen (x, y, width, height), so a viewer's picture can grow
 * out of it and shrink back into it, and how long that takes. animateEnter false skips the
 * growing.
 */
public class AnimateParam {
    public final int width;
    public final int height;
    public final int x;
    public final int y;
    public final long duration;
    public final boolean animateEnter;

    public AnimateParam(int width, int height, int x, int y, long duration, boolean animateEnter) {
        this.width = width;
        this.height = height;
        this.x = x;
        this.y = y;
        this.duration = duration;
        this.animateEnter = animateEnter;
    }
}
