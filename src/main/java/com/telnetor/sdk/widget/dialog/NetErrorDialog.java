/*
 * Builds the network-error dialog the same way LoadingDialog's Builder does, but with no text to
 * set. The layout is inflated in the Builder's constructor, and create places it in a new dialog
 * with the BaseDialog theme.
 */
package com.telnetor.sdk.widget.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.telnetor.sdk.R;

/**
 * 网络异常弹窗：一行提示（R.string.pay58sdk_net_error），页面 2.5 秒后自动关闭它
 */
public class NetErrorDialog extends BaseDialog {

    public NetErrorDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {

        private Context mContext;
        private View mContentView;

        public Builder(Context context) {
            mContext = context;
            mContentView = LayoutInflater.from(context).inflate(R.layout.pay58sdk_net_error_dialog, null);
        }

        public NetErrorDialog create() {
            NetErrorDialog dialog = new NetErrorDialog(mContext, R.style.BaseDialog);
            dialog.setContentView(mContentView);
            // Unlike the loading dialog, the back key or a touch outside closes it early.
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            return dialog;
        }
    }
}
