/*
 * Shows a refresh layout inside a LinearLayout and sends taps on its return and refresh text views
 * to one OnEventClickListener. Each constructor inflates the layout, looks up the two views, then
 * registers this view as their click listener. onClick routes each tap by view id to onReturn or
 * onRefresh.
 */
package com.telnetor.sdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.telnetor.sdk.R;

/**
 * 刷新视图
 */
public class RefreshView extends LinearLayout implements View.OnClickListener {

    private OnEventClickListener mListener;

    private TextView mBack;
    private TextView mRefresh;

    public RefreshView(Context context) {
        super(context);
        initView(context);
        // setListener must run after initView, since it dereferences mBack and mRefresh, which are
        // only assigned there.
        setListener();
    }

    public RefreshView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
        setListener();
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.pay58sdk_refresh_view, this);
        mBack = (TextView) findViewById(R.id.pay58sdk_refresh_return);
        mRefresh = (TextView) findViewById(R.id.pay58sdk_refresh_refresh);
    }

    private void setListener() {
        mBack.setOnClickListener(this);
        mRefresh.setOnClickListener(this);
    }

    public void setOnEventClickListener(OnEventClickListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Clicks go nowhere while no listener is set, and any other id falls through both branches
        // without a callback.
        if (id == R.id.pay58sdk_refresh_return) {
            if (mListener != null) {
                mListener.onReturn();
            }
        } else if (id == R.id.pay58sdk_refresh_refresh) {
            if (mListener != null) {
                mListener.onRefresh();
            }
        }
    }

    public interface OnEventClickListener {
        void onRefresh();
        void onReturn();
    }

}
