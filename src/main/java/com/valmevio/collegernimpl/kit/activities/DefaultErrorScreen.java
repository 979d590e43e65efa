/*
 * Builds its whole layout in code as one vertical LinearLayout with 16 dp padding. From top to
 * bottom it holds a title, an optional scrolling trace read from the EXTRA_STACK_TRACE string
 * extra, and the relaunch and quit buttons.
 */
package com.valmevio.collegernimpl.kit.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The screen shown after a crash: a message, the stack trace when one came with the intent, a
 * button that starts the app again and one that closes it.
 */
public class DefaultErrorScreen extends Activity {

    public static final String EXTRA_STACK_TRACE = "stack_trace_string";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Multiplying by density turns 16 dp into pixels: at density 2.0 this gives 32 px, and the
        // int cast drops any fraction.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);
        root.setBackgroundColor(Color.WHITE);

        TextView title = new TextView(this);
        title.setText("页面出错了");
        title.setTextSize(20);
        title.setTextColor(Color.BLACK);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(title);

        String stackTrace = getIntent().getStringExtra(EXTRA_STACK_TRACE);
        // A missing or empty extra leaves out the trace block, so only the title and the buttons
        // show.
        if (!TextUtils.isEmpty(stackTrace)) {
            ScrollView scroll = new ScrollView(this);
            TextView detail = new TextView(this);
            detail.setText(stackTrace);
            detail.setTextColor(Color.DKGRAY);
            detail.setTextSize(12);
            scroll.addView(detail);
            // Height 0 with weight 1 gives the scroll view whatever space is left, so a long trace
            // scrolls and never pushes the buttons off the screen.
            root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        }

        Button relaunch = new Button(this);
        relaunch.setText("重新打开");
        relaunch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is null when the app has no launcher activity, and then the button only
                // closes this screen.
                Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
                if (launch != null) {
                    // CLEAR_TASK together with NEW_TASK drops the current task and starts the
                    // app's launcher activity in a fresh one.
                    launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(launch);
                }
                finish();
            }
        });
        root.addView(relaunch);

        Button quit = new Button(this);
        quit.setText("退出");
        quit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        root.addView(quit);
        setContentView(root);
    }
}
