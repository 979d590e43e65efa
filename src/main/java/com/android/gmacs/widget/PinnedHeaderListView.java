/*
 * The header view is not a child of the list. It is measured in onMeasure, laid out at the top in
 * onLayout, and drawn by hand in dispatchDraw after the rows, so it covers them.
 * onPinnedHeaderScroll reads the adapter's state for a position and decides whether the header is
 * drawn, at what vertical offset and with what alpha. onLayout calls it for the first visible row;
 * other callers pass an adapter position the same way.
 */
package com.android.gmacs.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that keeps the section header of the first visible row pinned at its top. The adapter
 * (PinnedHeaderListAdapter) says for each row whether the header is hidden (0), shown (1) or, on a
 * section's last row, pushed up by the next section (2), and fills the header for that row.
 */
public class PinnedHeaderListView extends ListView {

    public interface PinnedHeaderListAdapter {
        int getPinnedHeaderState(int position);

        void configurePinnedHeader(View header, int position, int alpha);
    }

    private View headerView;
    private boolean headerVisible;
    private int headerWidth;
    private int headerHeight;
    private boolean dynamicAlpha;

    public PinnedHeaderListView(Context context) {
        super(context);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPinnedHeaderView(View view) {
        headerView = view;
        if (headerView != null) {
            setFadingEdgeLength(0);
        }
        requestLayout();
    }

    /**
     * While pushed up, the header fades out.
     */
    public void setEnabledPinnedHeaderDynamicAlphaEffect(boolean enabled) {
        dynamicAlpha = enabled;
    }

    /**
     * Looks inside the wrapper ListView uses when header or footer views exist, so the
     * PinnedHeaderListAdapter is still found.
     */
    private PinnedHeaderListAdapter pinnedAdapter() {
        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter instanceof PinnedHeaderListAdapter ? (PinnedHeaderListAdapter) adapter : null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (headerView != null) {
            measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
            headerWidth = headerView.getMeasuredWidth();
            headerHeight = headerView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (headerView != null) {
            headerView.layout(0, 0, headerWidth, headerHeight);
            // List header views are subtracted so the adapter gets its own index. While a list
            // header view is still first on screen the result is negative, and the pinned header
            // hides.
            onPinnedHeaderScroll(getFirstVisiblePosition() - getHeaderViewsCount());
        }
    }

    /**
     * Updates the pinned header for the row at position (an adapter index, header views excluded).
     */
    public void onPinnedHeaderScroll(int position) {
        PinnedHeaderListAdapter adapter = pinnedAdapter();
        if (headerView == null || adapter == null || position < 0) {
            headerVisible = false;
            return;
        }
        int state = adapter.getPinnedHeaderState(position);
        switch (state) {
            case 0:
                headerVisible = false;
                break;
            case 1:
                adapter.configurePinnedHeader(headerView, position, 255);
                // Relaid out only when an earlier push left the header offset.
                if (headerView.getTop() != 0) {
                    headerView.layout(0, 0, headerWidth, headerHeight);
                }
                headerVisible = true;
                break;
            case 2:
                // Picks the child showing the first adapter row. When list header views are on
                // screen they are skipped; otherwise the first child is used.
                View firstView = getChildAt(getHeaderViewsCount() > getFirstVisiblePosition() ? getHeaderViewsCount() - getFirstVisiblePosition() : 0);
                int y = 0;
                int alpha = 255;
                if (firstView != null) {
                    int bottom = firstView.getBottom();
                    if (bottom < headerHeight) {
                        // Example: a 40 px header and a first row ending at 25 give y = -15, so
                        // the header is pushed 15 px up. With dynamicAlpha the alpha is 255 * 25 /
                        // 40 = 159.
                        y = bottom - headerHeight;
                        // Math.max keeps the divisor at least 1 when the header has not been
                        // measured yet.
                        alpha = dynamicAlpha ? 255 * (headerHeight + y) / Math.max(headerHeight, 1) : 255;
                    }
                }
                adapter.configurePinnedHeader(headerView, position, alpha);
                if (headerView.getTop() != y) {
                    headerView.layout(0, y, headerWidth, headerHeight + y);
                }
                headerVisible = true;
                break;
            default:
                break;
        }
        // Redraws every time, so dispatchDraw paints the header at its new offset and alpha.
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerVisible && headerView != null) {
            // Drawn after super so the header paints over the rows beneath it.
            drawChild(canvas, headerView, getDrawingTime());
        }
    }
}
