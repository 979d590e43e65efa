/*
 * Picks the single toast to show when a call ends. A non-empty state.message wins over everything,
 * and this side's own actions show nothing. Otherwise state.status selects a fixed text, and
 * statuses outside 0 to 3 and 5 show nothing.
 */
package com.dortefen.android.wrtckit.delegate;

import android.content.Context;
import android.text.TextUtils;

import com.dortefen.android.wrtckit.model.State;
import com.dortefen.android.wrtckit.util.ToastUtil;

/**
 * 通话结束时的提示。通话带有消息时显示该消息；否则对方结束通话时按结束状态提示。
 */
public class FinishDelegate {

    public static void finishWithState(Context context, State state) {
        if (state == null) {
            return;
        }
        if (!TextUtils.isEmpty(state.message)) {
            ToastUtil.showToast(state.message);
            return;
        }
        // This side's own cancel, refuse or hang-up needs no explanation.
        if (state.isSelfAction) {
            return;
        }
        switch (state.status) {
            case 0:
                // Status 0 is shown only to the side that did not start the call; an initiator
                // with status 0 gets no toast.
                if (!state.isInitiator) {
                    ToastUtil.showToast("对方已取消");
                }
                break;
            case 1:
                ToastUtil.showToast("对方已拒绝");
                break;
            case 2:
                ToastUtil.showToast("对方无应答");
                break;
            case 3:
                ToastUtil.showToast("通话已结束");
                break;
            case 5:
                ToastUtil.showToast("对方正在通话中，请稍后再拨");
                break;
            default:
                break;
        }
    }
}
