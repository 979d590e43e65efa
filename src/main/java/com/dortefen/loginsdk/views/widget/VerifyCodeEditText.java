/*
 * Adds only setVerifyCodeChangeListener, which sets the same single listener as
 * setCodeChangeListener, so calling either one replaces the other.
 */
package com.dortefen.loginsdk.views.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The code entry of the verify-code page.
 */
public class VerifyCodeEditText extends CodeInputView {

    public VerifyCodeEditText(Context context) {
        super(context);
    }

    public VerifyCodeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVerifyCodeChangeListener(OnCodeChangeListener listener) {
        setCodeChangeListener(listener);
    }
}
