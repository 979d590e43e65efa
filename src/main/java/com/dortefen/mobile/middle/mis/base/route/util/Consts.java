/*
 * String constants for the router: a cache name, key names for a router map and for the last
 * version name and code, and a package name.
 */
package com.dortefen.mobile.middle.mis.base.route.util;

/**
 * Const var
 */
public final class Consts {

    public static final String SP_CACHE_NAME = "SP_ROUTER_CACHE";
    public static final String ROUTER_MAP_KEY = "sp_router_map";
    public static final String LAST_VERSION_NAME_KEY = "LAST_VERSION_NAME";
    public static final String LAST_VERSION_CODE_KEY = "LAST_VERSION_CODE";
    public static final String APT_PACKAGE_NAME = "com.dortefen.mis.router.apt";

}
