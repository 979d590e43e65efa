/*
 * Shows toasts through one shared Toast instance. The first call creates it with the given
 * context, text and duration. Every later call only replaces the text and shows it again, so the
 * first call's context and duration stay in effect: a showLong after a showShort still uses the
 * short duration. Overloads without a context use RNLifeCycle.getApplicationContext().
 */
package com.valmevio.collegernimpl.kit.utils;

import android.content.Context;
import android.widget.Toast;

import com.valmevio.collegernimpl.cube.RNLifeCycle;

public class ToastUtils {
    /**
     * Created by whichever show method runs first and never reset, so it keeps the context that
     * call passed in.
     */
    private static Toast toast;

    /**
     * Private, so the class is used only through its static methods.
     */
    private ToastUtils() {

    }

    public static void s(CharSequence text){
        if (null == toast) {
            toast = Toast.makeText(RNLifeCycle.getApplicationContext(), text, Toast.LENGTH_SHORT);
        } else {
            toast.setText(text);
        }

        toast.show();
    }

    /**
     * The int overloads pass a string resource id, which Toast resolves to text.
     */
    public static void s(int text){
        if (null == toast) {
            toast = Toast.makeText(RNLifeCycle.getApplicationContext(), text, Toast.LENGTH_SHORT);
        } else {
            toast.setText(text);
        }

        toast.show();
    }

    public static void s(Context context, CharSequence text){
        if (null == toast) {
            toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        } else {
            toast.setText(text);
        }

        toast.show();
    }

    public static void s(Context context, int text){
        if (null == toast) {

            toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        } else {
            toast.setText(text);
        }

        toast.show();
    }

    public static void showShort(Context context, CharSequence message) {
        if (null == toast) {
            toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        } else {
            toast.setText(message);
        }
        toast.show();
    }

    public static void showShort(Context context, int message) {
        if (null == toast) {
            toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        } else {
            toast.setText(message);
        }
        toast.show();
    }

    public static void showLong(Context context, CharSequence message) {
        if (null == toast) {
            toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        } else {
            toast.setText(message);
        }

        toast.show();
    }

    public static void showLong(Context context, int message) {
        if (null == toast) {
            toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        } else {
            toast.setText(message);
        }
        toast.show();
    }

    /**
     * The duration takes effect only when this call creates the toast.
     */
    public static void show(Context context, CharSequence message, int duration) {
        if (null == toast) {
            toast = Toast.makeText(context, message, duration);
        } else {
            toast.setText(message);
        }
        toast.show();
    }

    public static void show(Context context, int message, int duration) {
        if (null == toast) {
            toast = Toast.makeText(context, message, duration);
        } else {
            toast.setText(message);
        }
        toast.show();
    }

    /**
     * Cancels without clearing the field, so the next show reuses the same toast.
     */
    public static void hideToast() {
        if (null != toast) {
            toast.cancel();
        }
    }
}
