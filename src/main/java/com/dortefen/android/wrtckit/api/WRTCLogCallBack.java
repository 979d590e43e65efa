package com.dortefen.android.wrtckit.api;

import com.dortefen.wrtc.api.OnLoggingCallback;

/**
 * WebRTC 日志回调
 */

public abstract class WRTCLogCallBack implements OnLoggingCallback {

}
