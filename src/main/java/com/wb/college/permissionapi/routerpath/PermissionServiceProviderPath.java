/*
 * Holds the route path string for opening system settings.
 */
package com.wb.college.permissionapi.routerpath;

public class PermissionServiceProviderPath {

    /**
     * 打开系统设置
     */
    public static final String openSystemPath = "college://author/openSystem";
}
