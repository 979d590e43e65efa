package com.dortefen.mobile.middle.mis.base.route;

/**
 * Outcome of one route request.
 */
public enum RouteStatus {
    SUCCED,
    INTERCEPT,
    NOT_FOUND,
    FAILED
}
