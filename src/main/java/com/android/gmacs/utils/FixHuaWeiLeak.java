/*
 * Clears a private view reference held by the input method manager, found by reflection under the
 * field name mLastSrvView, so the last served view can be released. The field lookup is cached in
 * a static, and any failure turns the fix off for the rest of the process.
 */
package com.android.gmacs.utils;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Field;

public class FixHuaWeiLeak {
    private static boolean fixEnabled = true;
    private static Field lastServedViewField;

    public static void fix(Context c) {
        if (!fixEnabled) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null)
            return;
        try {
            if (lastServedViewField == null) {
                Class<?> clazz = imm.getClass();
                lastServedViewField = clazz.getDeclaredField("mLastSrvView");
            }
            lastServedViewField.setAccessible(true);
            lastServedViewField.set(imm, null);
        } catch (Throwable t) {
            // 该系统不支持此字段，之后不再尝试
            fixEnabled = false;
        }
    }
}
