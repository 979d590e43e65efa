package com.dortefen.mobile.middle.mis.base.route;

import android.net.Uri;

/**
 * Receives the status of a route request.
 */
public interface RouteCallback {
    void callback(RouteStatus status, Uri uri, String message);
}
