/*
 * Provider matcher that takes the table key as a full URI string; e.g. key "a/b" matches request
 * "a/b" but not "a/b?x=1".
 */
package com.dortefen.mobile.middle.mis.base.route.matcher;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.dortefen.mobile.middle.mis.base.route.RouteRequest;

public class ProviderMatcher extends AbsProviderMatcher {
    @Override
    public boolean match(Context context, Uri uri, @Nullable String currentClassName, RouteRequest request) {
        return !isEmpty(currentClassName) && TextUtils.equals(uri.toString(), currentClassName);
    }
}
