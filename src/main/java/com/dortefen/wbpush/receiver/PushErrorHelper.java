/*
 * Maps the error codes PushDispatcher reports to fixed English messages, through one shared
 * instance.
 */
package com.dortefen.wbpush.receiver;

import android.content.Context;

/**
 * Error codes that PushDispatcher passes to WPushListener.onError, and their messages.
 */
public class PushErrorHelper {
    public static final int CODE_INVALID_MESSAGE = 1001;
    public static final int CODE_NOTIFICATION_FAILED = 1002;

    private static final PushErrorHelper INSTANCE = new PushErrorHelper();

    private PushErrorHelper() {
    }

    public static PushErrorHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Each of the two constants has its own text; any other code gets a generic text with the
     * number, e.g. 1003 gives "unknown push error 1003".
     */
    public String getErrorMessage(Context context, int code) {
        switch (code) {
            case CODE_INVALID_MESSAGE:
                return "invalid push message: custom_content is missing or is not a valid message";
            case CODE_NOTIFICATION_FAILED:
                return "the push notification could not be shown";
            default:
                return "unknown push error " + code;
        }
    }
}
