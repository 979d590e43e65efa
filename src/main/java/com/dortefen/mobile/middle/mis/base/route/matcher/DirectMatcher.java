/*
 * Explicit matcher that accepts only a non-empty mapping URI equal to the request URI's full
 * string, so query and fragment must match too.
 */
package com.dortefen.mobile.middle.mis.base.route.matcher;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.dortefen.mobile.middle.mis.base.route.RouteRequest;

/**
 * 通过直接匹配
 */

public class DirectMatcher extends AbsExplicitMatcher {

    @Override
    public boolean match(final Context context, final Uri uri, @Nullable String mappingURI, RouteRequest routeRequest) {
        return !isEmpty(mappingURI) && TextUtils.equals(uri.toString(), mappingURI);
    }


}
