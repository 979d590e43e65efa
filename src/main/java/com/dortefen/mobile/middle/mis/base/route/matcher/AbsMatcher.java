package com.dortefen.mobile.middle.mis.base.route.matcher;

import android.net.Uri;

import com.dortefen.mobile.middle.mis.base.route.RouteRequest;

/**
 * Helpers shared by the matchers.
 */
public abstract class AbsMatcher implements Matcher {

    protected boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * Copies each query parameter of the uri into the request's extras as a string.
     */
    protected void parseQuery(Uri uri, RouteRequest routeRequest) {
        for (String key : uri.getQueryParameterNames()) {
            routeRequest.getExtras().putString(key, uri.getQueryParameter(key));
        }
    }
}
