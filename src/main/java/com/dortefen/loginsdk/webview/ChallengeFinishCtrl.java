/*
 * Handles a finished challenge call from the bridge. A non-empty directUrl wins: the bridge sends
 * a login request with it and nothing else happens. Otherwise the request's tickets are stored in
 * MultiTicketsManager and wrapped, with code 0 and the optional uid, into a PassportCommonBean for
 * UserCenter, and the page gets result 0 before the activity is finished.
 */
package com.dortefen.loginsdk.webview;

import android.text.TextUtils;

import com.dortefen.loginsdk.model.PassportCommonBean;
import com.dortefen.loginsdk.model.TicketBean;
import com.dortefen.loginsdk.model.UserCenter;
import com.dortefen.loginsdk.model.multitickets.MultiTicketsManager;
import com.dortefen.loginsdk.webview.bridge.WNBridgeRequest;

import java.util.ArrayList;

/**
 * A challenge page (identity check during login) finished: it hands either a direct url to log in
 * with, or the tickets of the finished login.
 */
class ChallengeFinishCtrl {
    private final LoginWebBridge bridge;

    ChallengeFinishCtrl(LoginWebBridge bridge) {
        this.bridge = bridge;
    }

    void handle(WNBridgeRequest request) {
        String directUrl = request.getStringParams("directUrl");
        if (!TextUtils.isEmpty(directUrl)) {
            bridge.sendLoginRequest(request, directUrl);
            return;
        }
        ArrayList<TicketBean> tickets = request.getTickets();
        // No directUrl and no tickets means the check is not done: the page gets -1 and the
        // activity stays open.
        if (tickets.isEmpty()) {
            bridge.sendResult(request, -1, "验证未完成");
            return;
        }
        // Tickets are stored before the success bean is handed to UserCenter.
        MultiTicketsManager.getInstance().updateTickets(tickets);
        PassportCommonBean bean = new PassportCommonBean();
        bean.setCode(0);
        bean.setMsg("登录成功");
        bean.setTicketArray(tickets);
        if (request.hasParams("uid")) {
            bean.setUserId(request.getStringParams("uid"));
        }
        UserCenter.getUserInstance().setJumpToOtherSuccess(bean);
        bridge.sendResult(request, 0, "成功");
        bridge.finishActivity();
    }
}
