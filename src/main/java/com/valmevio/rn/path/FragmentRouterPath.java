package com.valmevio.rn.path;

/**
 * @description: Fragment路由路径常量
 */
public class FragmentRouterPath {

    /**
     * 调试页面路径
     */
    public static final String DEBUG_PAGE = "/debugPage";
}
