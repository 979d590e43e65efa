package com.dortefen.mobile.middle.mis.base.route;

/**
 * The conditional interceptors given to addDumpInterceptors, in the order given.
 */
public class DumpInterceptorServiceImp extends AbsInterceptService<DumpInterceptor> {
}
