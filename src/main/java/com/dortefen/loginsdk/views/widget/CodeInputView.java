/*
 * A numeric EditText whose length is capped at boxCount characters, six by default, by a
 * LengthFilter. A TextWatcher forwards each edit to the one OnCodeChangeListener: onTextChanged
 * with the raw change range, then onCodeChanged with the whole text after the edit. setBoxCount
 * replaces the whole filter array, so any other filter set earlier is dropped.
 */
package com.dortefen.loginsdk.views.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * A code entry of a fixed number of digits.
 */
public class CodeInputView extends AppCompatEditText {

    public interface OnCodeChangeListener {
        void onCodeChanged(CharSequence s);

        void onTextChanged(CharSequence s, int start, int before, int count);
    }

    private OnCodeChangeListener codeChangeListener;
    private int boxCount = 6;

    public CodeInputView(Context context) {
        this(context, null);
    }

    public CodeInputView(Context context, AttributeSet attrs) {
        // Passes editTextStyle so this two-argument constructor keeps the normal edit-text look.
        super(context, attrs, android.R.attr.editTextStyle);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(boxCount)});
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (codeChangeListener != null) {
                    codeChangeListener.onTextChanged(s, start, before, count);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (codeChangeListener != null) {
                    // Called after every edit with the whole current text, e.g. after the third
                    // digit is typed it gets all three digits.
                    codeChangeListener.onCodeChanged(s);
                }
            }
        });
    }

    public void setBoxCount(int count) {
        // Zero or negative counts fall back to six, e.g. setBoxCount(0) gives a limit of 6; the
        // new filter governs later edits.
        boxCount = count > 0 ? count : 6;
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(boxCount)});
    }

    public int getBoxCount() {
        return boxCount;
    }

    public void setCodeChangeListener(OnCodeChangeListener listener) {
        codeChangeListener = listener;
    }

    public String getTextString() {
        // Gives an empty string rather than null when there is no text.
        return getText() == null ? "" : getText().toString();
    }

    public void clearCode() {
        setText("");
    }
}
