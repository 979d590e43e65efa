/*
 * Receives an integer result code, a result object and extra key-value data.
 */
package com.telnetor.sdk.net.callback;

import java.util.HashMap;

public interface IActionCallBack {
    void onActionCallBack(int resultCode, Object resultBean, HashMap extra);
}
