/*
 * setItems lays the items out row by row, opening a new row every COLUMNS items. It pads the last
 * row with empty views so its cells keep the same width as full rows. Each item's click listener
 * captures its position and passes it to every listener in the shared list. Listeners can be added
 * and removed at any time through the register methods.
 */
package com.android.gmacs.chat.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.gmacs.utils.GmacsUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The "more" panel of the input bar: a grid of items (picture and label, four a row). A tap tells
 * every registered listener the item's position.
 */
public class SendMoreLayout extends LinearLayout {

    public interface OnMoreItemClickListener {
        void onMoreItemClick(int position);
    }

    /**
     * Items per row, and also the child count the last row is padded up to.
     */
    public static final int COLUMNS = 4;
    /**
     * Copy-on-write, so the click loop iterates over a snapshot, and a listener that unregisters
     * during its own callback throws no ConcurrentModificationException.
     */
    private final List<OnMoreItemClickListener> listeners = new CopyOnWriteArrayList<>();

    public SendMoreLayout(Context context) {
        this(context, null);
    }

    public SendMoreLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setPadding(0, GmacsUtils.dipToPixel(10), 0, GmacsUtils.dipToPixel(10));
    }

    public void registerOnMoreItemClick(OnMoreItemClickListener listener) {
        // Nulls and duplicates are skipped, so each listener hears a tap once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterOnMoreItemClick(OnMoreItemClickListener listener) {
        listeners.remove(listener);
    }

    /**
     * Builds the items; icons and texts pair up by position.
     */
    public void setItems(List<Integer> icons, List<String> texts) {
        // Drops the previous rows so that a new call replaces them.
        removeAllViews();
        // A null list counts as empty, and extra entries in the longer list are ignored: 6 icons
        // with 5 texts give 5 items.
        int count = Math.min(icons == null ? 0 : icons.size(), texts == null ? 0 : texts.size());
        LinearLayout row = null;
        for (int i = 0; i < count; i++) {
            // Indexes 0, 4, 8 and so on open a new row; at i == 0 one is always created, so row is
            // never null below.
            if (i % COLUMNS == 0) {
                row = new LinearLayout(getContext());
                row.setOrientation(HORIZONTAL);
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            // Zero width with weight 1 gives every cell an equal share of the row's width.
            row.addView(buildItem(i, icons.get(i), texts.get(i)), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        // Pads the last row so its items keep the column width.
        while (row != null && row.getChildCount() < COLUMNS) {
            // Example: with 5 items the second row holds 1 item, so 3 empty one-pixel-high views
            // are added to make 4 cells.
            row.addView(new View(getContext()), new LayoutParams(0, 1, 1));
        }
    }

    /**
     * The position is final so the click listener can report it.
     */
    private View buildItem(final int position, int icon, String text) {
        LinearLayout item = new LinearLayout(getContext());
        item.setOrientation(VERTICAL);
        item.setGravity(Gravity.CENTER_HORIZONTAL);
        item.setPadding(0, GmacsUtils.dipToPixel(8), 0, GmacsUtils.dipToPixel(8));
        ImageView iconView = new ImageView(getContext());
        iconView.setImageResource(icon);
        int size = GmacsUtils.dipToPixel(56);
        item.addView(iconView, new LayoutParams(size, size));
        TextView textView = new TextView(getContext());
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        textView.setTextColor(Color.parseColor("#666666"));
        textView.setPadding(0, GmacsUtils.dipToPixel(6), 0, 0);
        item.addView(textView);
        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every registered listener is told, in the order it was registered.
                for (OnMoreItemClickListener listener : listeners) {
                    listener.onMoreItemClick(position);
                }
            }
        });
        return item;
    }
}
