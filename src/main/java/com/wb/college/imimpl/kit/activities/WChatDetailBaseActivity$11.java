package com.wb.college.imimpl.kit.activities;

import android.view.View;

public class WChatDetailBaseActivity$11 implements Runnable {

    public final WChatDetailBaseActivity activity;
    public final long count;

    public WChatDetailBaseActivity$11(WChatDetailBaseActivity activity, long count) {
        this.activity = activity;
        this.count = count;
    }

    @Override
    public void run() {
        // Zero hides the badge. Counts of 1 to 99 show the number at 13dip, and 100 or more shows
        // "99+" at 10dip. Unit 1 is dip.
        if (this.count == 0L) {
            this.activity.titleBar.unreadCountView.setVisibility(View.GONE);
        } else if (this.count < 100L) {
            this.activity.titleBar.unreadCountView.setTextSize(1, 13.0F);
            this.activity.titleBar.unreadCountView.setText(String.valueOf(this.count));
        } else {
            this.activity.titleBar.unreadCountView.setTextSize(1, 10.0F);
            this.activity.titleBar.unreadCountView.setText("99+");
        }

    }
}
