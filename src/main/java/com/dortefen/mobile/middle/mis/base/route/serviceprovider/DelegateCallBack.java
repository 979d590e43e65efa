/*
 * Told the call id once a web call finishes.
 */
package com.dortefen.mobile.middle.mis.base.route.serviceprovider;

public interface DelegateCallBack {
    void onCallFinish(String callId);
}
