package com.dortefen.wbpush.activity;

import android.app.Activity;
import android.os.Bundle;

import com.dortefen.wbpush.Push;
import com.dortefen.wbpush.core.PushDispatcher;

/**
 * Invisible activity: the push activity registered with Getui, and the target of the
 * notifications that PushDispatcher shows. A notification click hands its message to
 * PushDispatcher; the activity then finishes.
 */
public class WPushGActivity extends Activity {
    public static final String EXTRA_MESSAGE = "wpush_message";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Object message = getIntent().getSerializableExtra(EXTRA_MESSAGE);
        if (message instanceof Push.PushMessage) {
            PushDispatcher.getInstance().onNotificationClicked(this, (Push.PushMessage) message);
        }
        finish();
    }
}
