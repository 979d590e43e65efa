package com.dortefen.mobile.middle.mis.base.route.matcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Nullable;

/**
 * Matches against the route table, so the target class is known: an activity gives an intent for
 * it, any other class (a fragment) a new instance.
 */
public abstract class AbsExplicitMatcher extends AbsMatcher {

    @Override
    public Object generate(Context context, Uri uri, @Nullable Class<?> targetClass) {
        if (targetClass == null) {
            return null;
        }
        if (Activity.class.isAssignableFrom(targetClass)) {
            return new Intent(context, targetClass);
        }
        try {
            return targetClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
