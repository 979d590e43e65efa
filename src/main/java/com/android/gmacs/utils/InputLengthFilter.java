/*
 * An InputFilter that caps the edited text at maxLength chars, trimming overlong input and showing
 * a toast when nothing more fits.
 */
package com.android.gmacs.utils;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

public class InputLengthFilter implements InputFilter {
    private String overflowMessage = "超出最大输入限制";

    private final int maxLength;

    public InputLengthFilter(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Room left once the replaced range is removed: max 10, 8 chars, no selection gives 2.
        int keep = maxLength - (dest.length() - (dend - dstart));
        if (keep <= 0) {
            if (!TextUtils.isEmpty(overflowMessage)) {
                ToastUtil.showToast(overflowMessage);
            }
            return "";
        } else if (keep >= end - start) {
            return null; // keep original
        } else {
            keep += start;
            // Keeps a surrogate pair whole: if the cut would end on a high surrogate, that char is
            // dropped too, and if nothing then remains the input is rejected.
            if (Character.isHighSurrogate(source.charAt(keep - 1))) {
                --keep;
                if (keep == start) {
                    return "";
                }
            }
            return source.subSequence(start, keep);
        }
    }

    public int getMax() {
        return maxLength;
    }
}
