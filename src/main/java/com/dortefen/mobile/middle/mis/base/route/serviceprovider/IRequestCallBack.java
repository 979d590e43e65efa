/*
 * Receives a provider call's outcome: success and progress carry data maps, failure a status and
 * message string.
 */
package com.dortefen.mobile.middle.mis.base.route.serviceprovider;

import java.util.HashMap;

public interface IRequestCallBack {
    void onSuccess(String callId, Object presenter, HashMap data);

    void onProgress(String callId, Object presenter, HashMap data);

    void onFail(String callId, String status, String message, HashMap data);
}
