/*
 * Narrows the progress callback of IRequestCallBack to carry an action, a progress value and an
 * identifier map.
 */
package com.valmevio.jslibrary;

import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import java.util.HashMap;

public interface IRequestCollegeCallBack extends IRequestCallBack {

    @Override
    void onProgress(String action, Object progress, HashMap identifierMap);
}
