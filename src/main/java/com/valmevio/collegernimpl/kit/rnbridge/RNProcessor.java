/*
 * Contract for handling one bridge request from React Native, given the caller's context, the
 * request data and a callback for the outcome.
 */
package com.valmevio.collegernimpl.kit.rnbridge;

import android.content.Context;

import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import java.util.HashMap;

public interface RNProcessor {
    void handlerRNBridgeData(Context context, HashMap<String, Object> data, IRequestCallBack requestCallBack);
}
