package com.dortefen.loginsdk.login;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Puts the "voice code" entry into a holder view of the page: a link that asks for a voice call
 * and then counts down 60 seconds before it can be used again.
 */
public class VoiceCountingLayoutInflater {

    public interface Listener {
        /**
         * True when the click was handled and no countdown should start.
         */
        boolean onClick(View view);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView entry;
    private int secondsLeft;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (entry == null) {
                return;
            }
            if (secondsLeft > 0) {
                entry.setText("语音验证码已发送（" + secondsLeft + "s）");
                entry.setEnabled(false);
                secondsLeft--;
                handler.postDelayed(this, 1000);
            } else {
                entry.setText("收不到验证码？试试语音验证码");
                entry.setEnabled(true);
            }
        }
    };

    public void inject(View root, int holderId, final Listener listener) {
        if (root == null || entry != null) {
            return;
        }
        View holder = root.findViewById(holderId);
        if (!(holder instanceof ViewGroup)) {
            return;
        }
        entry = new TextView(root.getContext());
        entry.setText("收不到验证码？试试语音验证码");
        entry.setTextColor(Color.parseColor("#FF552E"));
        entry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && !listener.onClick(v)) {
                    startCounting();
                }
            }
        });
        ((ViewGroup) holder).addView(entry);
    }

    public void startCounting() {
        handler.removeCallbacks(tick);
        secondsLeft = 60;
        tick.run();
    }

    public void detach() {
        handler.removeCallbacks(tick);
        entry = null;
    }
}
