/*
 * Small UI helpers that all read the global UIKitEnvi context: dp-to-pixel conversion, a planar
 * coordinate transform, and showing or hiding the soft keyboard.
 */
package com.android.gmacs.utils;

import android.content.Context;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class GmacsUtils {

    /**
     * 将dip值转化为pixel值
     *
     * @return pixel值
     */
    public static int dipToPixel(float dip) {
        float scale = UIKitEnvi.globalContext.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel for positive input, e.g. 10 dp
        // at density 2.75 gives 27.5 + 0.5 = 28 px.
        return (int) (dip * scale + 0.5f);
    }

    /**
     * Treats longitude as x and latitude as y and converts them to polar form. It nudges the
     * radius and angle by small sine and cosine terms, converts back, adds fixed offsets, and
     * returns {lat, lon} in that order.
     */
    public static double[] gmacsBdEncrypt(double gg_lat, double gg_lon) {
        double x_pi = Math.PI * 3000.0 / 180.0;
        double x = gg_lon, y = gg_lat;
        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * x_pi);
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * x_pi);
        double bd_lon = z * Math.cos(theta) + 0.0065;
        double bd_lat = z * Math.sin(theta) + 0.006;
        return new double[]{bd_lat, bd_lon};
    }

    public static void hideSoftInputMethod(View inputView) {
        InputMethodManager imm = (InputMethodManager) UIKitEnvi.globalContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Hides the keyboard using the view's window token, so the view must be attached to a
            // window.
            imm.hideSoftInputFromWindow(inputView.getApplicationWindowToken(), 0);
        }
    }

    public static void showSoftInputMethod(View inputView) {
        InputMethodManager imm = (InputMethodManager) UIKitEnvi.globalContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_IMPLICIT marks the request as one the user did not explicitly make.
            imm.showSoftInput(inputView, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hideSoftInputMethod(IBinder binder) {
        InputMethodManager imm = (InputMethodManager) UIKitEnvi.globalContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(binder, 0);
        }
    }


}
