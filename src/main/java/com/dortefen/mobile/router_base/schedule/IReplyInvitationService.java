/*
 * IProvider service that sends a reply built from Bundle arguments and delivers the outcome as a
 * Bundle through IRouterResult's ok or error callback.
 */
package com.dortefen.mobile.router_base.schedule;

import android.os.Bundle;

import com.dortefen.mobile.middle.mis.base.route.IProvider;
import com.dortefen.mobile.router_base.IRouterResult;

public interface IReplyInvitationService extends IProvider {


    /**
     * @param bundle 必要的参数
     * @param callback 回复结果
     */
    void replyInvitation(Bundle bundle, IRouterResult<Bundle> callback);



}
