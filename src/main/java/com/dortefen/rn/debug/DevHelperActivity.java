/*
 * Serves as the notification's tap target: on creation it posts one ReloadEvent to the Rx bus for
 * DevHelper and finishes at once, so no screen stays open.
 */
package com.dortefen.rn.debug;

import android.app.Activity;
import android.os.Bundle;

import com.dortefen.rx.RxDataManager;

/**
 * DevHelperActivity
 * 调试期间能够快速reload代码的一个简单中转程序，
 * 启动后发送ReloadEvent去触发reload bundle操作并立即关闭.
 *
 */
public class DevHelperActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RxDataManager.getBus().post(new DevEvent.ReloadEvent());
        finish();
    }
}
