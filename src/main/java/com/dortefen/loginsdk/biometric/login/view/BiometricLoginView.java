/*
 * Builds the biometric dialog's content in code, without a layout file, as one vertical centered
 * column: close button, sensor image, status line, retry text and the other-login text, in that
 * order. It sets no listeners, no sensor image and no status text; the getters hand the views to
 * whoever drives the dialog.
 */
package com.dortefen.loginsdk.biometric.login.view;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The content of the biometric dialog: the sensor image, a status line, "try again", "use another
 * login" and a close button.
 */
public class BiometricLoginView {
    private final LinearLayout root;
    private final ImageView closeImg;
    private final ImageView biometricImg;
    private final TextView statusTv;
    private final TextView tryAgainTv;
    private final TextView otherLoginTv;

    public BiometricLoginView(Activity activity) {
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        // This padding and the layout sizes below are raw pixels, so they look smaller on denser
        // screens.
        root.setPadding(32, 32, 32, 32);
        root.setBackgroundColor(Color.WHITE);
        closeImg = new ImageView(activity);
        closeImg.setImageResource(com.dortefen.loginsdk.R.drawable.loginsdk_close);
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(56, 56);
        // END puts the close button on the trailing edge, right in left-to-right layouts and left
        // in right-to-left ones.
        closeParams.gravity = Gravity.END;
        root.addView(closeImg, closeParams);
        biometricImg = new ImageView(activity);
        // The sensor image gets no drawable here; the caller sets one through getBiometricImg.
        root.addView(biometricImg, new LinearLayout.LayoutParams(160, 160));
        statusTv = new TextView(activity);
        statusTv.setPadding(0, 24, 0, 24);
        // The status line stays empty until set through getStatusTv, but its vertical padding
        // keeps space even then.
        root.addView(statusTv);
        tryAgainTv = new TextView(activity);
        tryAgainTv.setText("再试一次");
        tryAgainTv.setTextColor(Color.parseColor("#FF552E"));
        root.addView(tryAgainTv);
        otherLoginTv = new TextView(activity);
        otherLoginTv.setText("使用其他方式登录");
        otherLoginTv.setTextColor(Color.parseColor("#666666"));
        otherLoginTv.setPadding(0, 24, 0, 0);
        root.addView(otherLoginTv);
    }

    public View getView() {
        return root;
    }

    public ImageView getCloseImg() {
        return closeImg;
    }

    public ImageView getBiometricImg() {
        return biometricImg;
    }

    public TextView getStatusTv() {
        return statusTv;
    }

    public TextView getTryAgainTv() {
        return tryAgainTv;
    }

    public TextView getOtherLoginTv() {
        return otherLoginTv;
    }
}
