/*
 * Runs a once-a-second countdown on the main thread and passes each remaining value to the action
 * registered under key 13. stopCounting or detach cancels the pending tick.
 */
package com.dortefen.loginsdk.login;

import android.os.Handler;
import android.os.Looper;

import com.dortefen.loginsdk.mvp.UIAction;

/**
 * The resend countdown: startCounting(ms) reports the whole seconds left once a second, down to 0.
 * A new start replaces a running countdown.
 */
public class TimerPresenter extends LoginRxBasePresenter {
    private static final int ACTION_KEY_TIMER = 13;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int secondsLeft;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Reports before it decrements, so startCounting(3000) delivers 3, 2, 1 and 0: four
            // calls, and the last one posts nothing further.
            callActionWith(ACTION_KEY_TIMER, secondsLeft);
            if (secondsLeft > 0) {
                secondsLeft--;
                handler.postDelayed(this, 1000);
            }
        }
    };

    public void addTimerCountDownAction(UIAction<Integer> action) {
        addActionWith(ACTION_KEY_TIMER, action);
    }

    public void startCounting(long millis) {
        // Removing the pending tick first keeps two countdown chains from running at the same
        // time.
        handler.removeCallbacks(tick);
        secondsLeft = (int) (millis / 1000);
        tick.run();
    }

    public void stopCounting() {
        handler.removeCallbacks(tick);
    }

    @Override
    public void detach() {
        stopCounting();
        super.detach();
    }
}
