package com.dortefen.mobile.router_base.im;

import android.content.Context;
import android.os.Bundle;

import com.dortefen.mobile.middle.mis.base.route.IProvider;

/**
 * 功能：群业务功能
 *
 */

public interface IGroupService extends IProvider {

    /**
     * 邀请群成员
     */
    void addGroupMemb(Context context, Bundle bundle);
}
