/*
 * Animates a TextView as dots that grow by one every 500 ms up to three, then clears and starts
 * again. The animation runs for as long as the view is reachable.
 */
package com.dortefen.android.wrtckit.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class LoadingDotsView extends TextView {
    private int dotCount = 0;
    private Handler handler = new LoopIncrementHandler(this);

    public LoadingDotsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The loop starts at construction, and each handled message posts the next one.
        handler.sendEmptyMessageDelayed(1, 500);
    }

    /**
     * Static with a WeakReference, so queued messages do not keep the view strongly reachable.
     */
    private static class LoopIncrementHandler extends Handler {
        private WeakReference<LoadingDotsView> viewRef;

        LoopIncrementHandler(LoadingDotsView v) {
            viewRef = new WeakReference<LoadingDotsView>(v);
        }

        @Override
        public void handleMessage(Message msg) {
            LoadingDotsView theView = viewRef.get();
            if (theView != null) {
                // Because of the post-increment, counts 0, 1 and 2 append, giving ".", "..",
                // "...". At count 3 the text clears and the count resets, so a full cycle takes
                // four ticks.
                if (msg.what == 1 && theView.dotCount++ < 3) {
                    theView.append(".");
                } else {
                    theView.setText("");
                    theView.dotCount = 0;
                }

                if (theView.handler != null) {
                    theView.handler.sendEmptyMessageDelayed(1, 500);
                }
            }
            super.handleMessage(msg);
        }
    }
}
