/*
 * Draws a vertical column of letters centred in the view and maps each touch to the row under the
 * finger, handing the event, index and letter to the listener. Drawing and touch both take the row
 * height from rowHeight and compute the same top offset, so a letter is hit where it is drawn.
 */
package com.android.gmacs.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.android.gmacs.utils.GmacsUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The letter column beside a contact list: touching or sliding over it reports the letter under
 * the finger. The letters are drawn in a column no taller than the max display height.
 */
public class FastLetterIndexView extends View {

    public interface OnTouchLetterListener {
        void onTouchLetter(MotionEvent event, int index, String letter);
    }

    private final List<String> letters = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTouchLetterListener listener;
    private int maxDisplayHeight;
    /**
     * Preferred row height. Rows shrink below it only when the letters do not fit the available
     * height.
     */
    private final int itemHeight = GmacsUtils.dipToPixel(16);

    public FastLetterIndexView(Context context) {
        this(context, null);
    }

    public FastLetterIndexView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.parseColor("#666666"));
        paint.setTextSize(GmacsUtils.dipToPixel(11));
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnTouchLetterListener(OnTouchLetterListener listener) {
        this.listener = listener;
    }

    public void setLetter(List<String> letters) {
        this.letters.clear();
        if (letters != null) {
            this.letters.addAll(letters);
        }
        requestLayout();
        invalidate();
    }

    public void setMaxDisplayHeight(int height) {
        maxDisplayHeight = height;
        requestLayout();
    }

    private int rowHeight() {
        if (letters.isEmpty()) {
            return itemHeight;
        }
        // maxDisplayHeight, when set, wins over the view's own height. Example: 28 letters in 400
        // px give rows of min(itemHeight, 14) px. With no height known yet, itemHeight is used.
        int available = maxDisplayHeight > 0 ? maxDisplayHeight : getHeight();
        return available > 0 ? Math.min(itemHeight, available / letters.size()) : itemHeight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int row = rowHeight();
        int top = (getHeight() - row * letters.size()) / 2;
        for (int i = 0; i < letters.size(); i++) {
            // The baseline at three quarters of the row places the glyph roughly in the row's
            // middle.
            canvas.drawText(letters.get(i), getWidth() / 2f, top + row * i + row * 0.75f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (letters.isEmpty()) {
            return false;
        }
        int row = rowHeight();
        int top = (getHeight() - row * letters.size()) / 2;
        // Touches above or below the column are clamped to the first or last letter, so every
        // event reports some letter. Returning true keeps the move and up events coming to this
        // view.
        int index = (int) ((event.getY() - top) / row);
        index = Math.max(0, Math.min(letters.size() - 1, index));
        if (listener != null) {
            listener.onTouchLetter(event, index, letters.get(index));
        }
        return true;
    }
}
