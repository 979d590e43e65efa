/*
 * IProvider service that takes request arguments in a Bundle and answers with a Bundle through
 * IRouterResult's ok or error callback.
 */
package com.dortefen.mobile.router_base.im;

import android.os.Bundle;

import com.dortefen.mobile.middle.mis.base.route.IProvider;
import com.dortefen.mobile.router_base.IRouterResult;

/**
 * 功能：查看群成员，im提供
 *
 */

public interface IGroupMemberService extends IProvider {

    void getGroupMemberList(Bundle bundle, IRouterResult<Bundle> callback);
}
