package com.android.gmacs.photo;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * One row of an album: up to four picture cells (its first four children). A tap reports the row,
 * the cell, the cell's place on screen and whether the cell carries the "more" overlay.
 */
public class WChatAlbumImageLayout extends RelativeLayout {

    public interface OnImageClickListener {
        void onImageClick(int row, int image, int left, int top, boolean loadMoreClicked);
    }

    private static final int CELLS = 4;
    private OnImageClickListener listener;
    private int rowPosition;
    private int loadMorePosition = -1;
    private float downX;
    private float downY;

    public WChatAlbumImageLayout(Context context) {
        super(context);
    }

    public WChatAlbumImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnImageClickListener(OnImageClickListener listener) {
        this.listener = listener;
    }

    public void setRowPosition(int rowPosition) {
        this.rowPosition = rowPosition;
    }

    /**
     * The cell that shows the "more" overlay, -1 for none.
     */
    public void setLoadMorePosition(int loadMorePosition) {
        this.loadMorePosition = loadMorePosition;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.abs(event.getX() - downX) < 20 && Math.abs(event.getY() - downY) < 20) {
                    performCellClick((int) event.getX(), (int) event.getY());
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Reports the cell at (x, y) in this layout's coordinates; nothing when no visible cell is
     * there.
     */
    public boolean performCellClick(int x, int y) {
        Rect rect = new Rect();
        for (int i = 0; i < Math.min(CELLS, getChildCount()); i++) {
            View cell = getChildAt(i);
            if (cell.getVisibility() != VISIBLE) {
                continue;
            }
            cell.getHitRect(rect);
            if (rect.contains(x, y)) {
                if (listener != null) {
                    int[] location = new int[2];
                    cell.getLocationOnScreen(location);
                    listener.onImageClick(rowPosition, i, location[0], location[1], i == loadMorePosition);
                }
                return true;
            }
        }
        return false;
    }
}
