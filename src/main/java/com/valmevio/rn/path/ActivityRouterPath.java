/*
 * Holds router path strings for the main page and the debug page.
 */
package com.valmevio.rn.path;

public class ActivityRouterPath {
    /**
     * 主页面路径
     */
    public static final String MAIN_PAGE = "/rn/main";
    /**
     * 调试页面路径
     */
    public static final String DEBUG_PAGE = "/rn/debug";

}
