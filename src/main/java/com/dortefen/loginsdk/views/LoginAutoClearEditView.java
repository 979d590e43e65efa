/*
 * Shows a close drawable in the end slot of the compound drawables whenever the text is not empty,
 * refreshed by a TextWatcher on each change. A touch released over that drawable's area empties
 * the field and hands the old text to the OnClickClearListener. Other touches go to normal
 * editing.
 */
package com.dortefen.loginsdk.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

import com.dortefen.loginsdk.R;

/**
 * An edit text with a clear button at its end while it has text.
 */
public class LoginAutoClearEditView extends AppCompatEditText {

    public interface OnClickClearListener {
        void onClick(String text);
    }

    private OnClickClearListener clearListener;

    public LoginAutoClearEditView(Context context) {
        this(context, null);
    }

    public LoginAutoClearEditView(Context context, AttributeSet attrs) {
        // editTextStyle as the default style keeps the platform edit text look, including for the
        // one-argument constructor, which passes null attrs.
        super(context, attrs, android.R.attr.editTextStyle);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateClearIcon();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void setClearClickListener(OnClickClearListener listener) {
        clearListener = listener;
    }

    private void updateClearIcon() {
        Drawable clear = getText() != null && getText().length() > 0
                ? getResources().getDrawable(R.drawable.loginsdk_close) : null;
        if (clear != null) {
            // setCompoundDrawables does not size drawables itself, so the bounds must be set
            // first.
            clear.setBounds(0, 0, clear.getIntrinsicWidth(), clear.getIntrinsicHeight());
        }
        // Only the right slot is filled; left, top and bottom are set to null.
        setCompoundDrawables(null, null, clear, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Index 2 of the compound drawables array is the right drawable.
        Drawable clear = getCompoundDrawables()[2];
        if (clear != null && event.getAction() == MotionEvent.ACTION_UP
                && event.getX() > getWidth() - getPaddingRight() - clear.getIntrinsicWidth()) {
            String old = getText() == null ? "" : getText().toString();
            // Clearing fires the watcher, which removes the icon; returning true consumes the up
            // event, so the cursor does not move.
            setText("");
            if (clearListener != null) {
                clearListener.onClick(old);
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
