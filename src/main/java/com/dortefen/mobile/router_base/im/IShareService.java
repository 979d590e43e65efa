/*
 * IProvider service with two share calls, each taking a Context and a Bundle of share arguments.
 */
package com.dortefen.mobile.router_base.im;

import android.content.Context;
import android.os.Bundle;

import com.dortefen.mobile.middle.mis.base.route.IProvider;

public interface IShareService extends IProvider {

    void onShareMis(Context context, Bundle bundle);

    /**
     * 共享到微信
     */
    void onShareWeChat(Context context, Bundle bundle);
}
