/*
 * Shows the failure layout inside a LinearLayout and forwards a tap on its finish button to one
 * registered OnEventClickListener. Both constructors inflate the layout and wire the button, so
 * the view works whether built in code or from XML.
 */
package com.telnetor.sdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.telnetor.sdk.R;

public class FailView extends LinearLayout implements View.OnClickListener {

    private Button mBtnFinish;

    private OnEventClickListener mListener;

    public FailView(Context context) {
        super(context);
        initView(context);
    }

    public FailView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        // Passing this as the parent attaches the inflated children directly to this view, so
        // findViewById below can locate the button.
        LayoutInflater.from(context).inflate(R.layout.pay58sdk_fail_view, this);
        mBtnFinish = (Button) findViewById(R.id.pay58sdk_fail_finish);
        mBtnFinish.setOnClickListener(this);
    }

    public void setOnEventListener(OnEventClickListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.pay58sdk_fail_finish) {
            // Taps before setOnEventListener is called, or after it is given null, are ignored.
            if (mListener != null) {
                mListener.onFinish();
            }
        }
    }

    public interface OnEventClickListener {
        void onFinish();
    }

}
