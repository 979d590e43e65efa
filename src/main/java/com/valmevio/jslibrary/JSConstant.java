/*
 * Shared key and status strings for bridge results: status and data keys, the request data key,
 * three status values and a log tag.
 */
package com.valmevio.jslibrary;

/**
* @Description:  JS交互常量
 */
public class JSConstant {

    public static final String JS_RESULT_STATUS = "resultStatus";
    public static final String JS_RESULT_DATA = "resultData";
    public static final String JS_REQUEST_DATA = "JsRequestData";
    public static final String JS_CALLBACK_SUCCESS = "success";
    public static final String JS_CALLBACK_FAIL = "fail";
    public static final String JS_CALLBACK_PROGRESS = "progress";
    public static final String TAG = "jsLib";

}
