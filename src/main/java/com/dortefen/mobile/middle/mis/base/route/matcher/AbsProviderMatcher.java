/*
 * Base for provider matchers that builds the target with the class's no-argument constructor; if
 * that throws, the trace is printed and null returned.
 */
package com.dortefen.mobile.middle.mis.base.route.matcher;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.Nullable;

public abstract class AbsProviderMatcher extends AbsMatcher {

    @Override
    public Object generate(Context context, Uri uri, @Nullable Class<?> targetClass) {
        Object targetObj = null;
        try {
            targetObj = targetClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return targetObj;
    }
}
