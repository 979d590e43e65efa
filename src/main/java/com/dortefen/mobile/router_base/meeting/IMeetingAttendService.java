package com.dortefen.mobile.router_base.meeting;

import android.os.Bundle;

import com.dortefen.mobile.middle.mis.base.route.IProvider;
import com.dortefen.mobile.router_base.IRouterResult;

/**
 * 参会
 *
 */

public interface IMeetingAttendService extends IProvider{


    /**
     * @param bundle 参会参数
     * @param callback 是否加入了会议
     */
    boolean attendMeeting( Bundle bundle, IRouterResult<Boolean> callback);
}
