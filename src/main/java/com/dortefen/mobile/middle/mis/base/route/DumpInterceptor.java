package com.dortefen.mobile.middle.mis.base.route;

/**
 * A conditional interceptor added to one request through addDumpInterceptors.
 */
public interface DumpInterceptor extends IInterceptor {
}
