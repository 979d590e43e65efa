/*
 * Shows short toasts, either plain text or an image with a caption, from any thread, using the
 * application context in UIKitEnvi. Each public method wraps its work in a Runnable and passes it
 * to runOnMainThread, which runs it inline on the main thread or posts it through a shared
 * main-looper Handler.
 */
package com.android.gmacs.utils;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;

/**
 * 浮层提示框工具类
 */
public class ToastUtil {


    /**
     * Bound to the main looper, so posted work runs on the UI thread.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Runs inline when already on the main thread so the toast appears without waiting for a post;
     * a null runnable is ignored.
     */
    private static void runOnMainThread(Runnable runnable) {
        if (runnable == null) {
            return;
        }

        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }

    }

    /**
     * dp to pixel
     * @param dp
     * @return
     */
    public static int dipToPixel(float dp) {
        final float density = UIKitEnvi.appContext.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 120 dp at density 1.5
        // gives 180.5, which becomes 180.
        return (int)(dp * density + 0.5f);
    }

    /**
     * Builds a custom centered toast: the image above white centered text, inside a rounded
     * translucent dark box.
     */
    public static void imageToast(@StringRes final int text, final int imageResId) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Created with no text because its view is replaced by setView before show.
                Toast toast = Toast.makeText(UIKitEnvi.appContext, null, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                TextView tv = new TextView(UIKitEnvi.appContext);
                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                // Raw pixel gap between the image and the caption, not converted from dp.
                textParams.topMargin = 30;
                tv.setTextColor(Color.parseColor("#ffffff"));
                tv.setGravity(Gravity.CENTER);
                tv.setText(text);
                ImageView img = new ImageView(UIKitEnvi.appContext);
                img.setImageResource(imageResId);
                RelativeLayout parentRlLayout = new RelativeLayout(UIKitEnvi.appContext);
                LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(dipToPixel(120), dipToPixel(120));
                LinearLayout linearLayout = new LinearLayout(UIKitEnvi.appContext);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setGravity(Gravity.CENTER_VERTICAL);
                linearLayout.addView(img);
                linearLayout.addView(tv, textParams);

                //将提示框背景修改为圆角
                GradientDrawable background = new GradientDrawable();
                background.setCornerRadius(10);
                background.setColor(Color.parseColor("#8f000000"));
                // setBackground exists only from Jelly Bean, so older versions use the deprecated
                // setBackgroundDrawable.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    linearLayout.setBackgroundDrawable(background);
                }else {
                    linearLayout.setBackground(background);
                }
                // The 120 dp square size applies to the whole box, not only to the image.
                parentRlLayout.addView(linearLayout, imgParams);
                toast.setView(parentRlLayout);
                toast.show();
            }
        });

    }

    public static void showToast(final CharSequence text) {
        // Null or empty text shows nothing.
        if (!TextUtils.isEmpty(text)) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(UIKitEnvi.appContext, text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public static void showToast(@StringRes final int resId) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Resolves the string resource when the toast is made; the id is not checked
                // beforehand.
                Toast.makeText(UIKitEnvi.appContext, resId, Toast.LENGTH_SHORT).show();
            }
        });


    }

}
