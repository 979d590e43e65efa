package com.dortefen.mobile.middle.mis.base.route.matcher;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Nullable;

/**
 * Matches without the route table: the system resolves the activity for the uri.
 */
public abstract class AbsImplicitMatcher extends AbsMatcher {

    @Override
    public Object generate(Context context, Uri uri, @Nullable Class<?> targetClass) {
        return new Intent(Intent.ACTION_VIEW, uri);
    }
}
