package com.valmevio.pushapi.routerpath;

public class PushServicePath {

    public static final String SET_USER_ID = "college://push/setUserID";
    public static final String UN_BIND_USER = "college://push/unBindUser";
    public static final String SET_ALIAS = "college://push/setAlias";
    public static final String CONFIG_PUSH = "college://push/configPush";
    public static final String CONFIG_PERMISSION = "college://push/configPermission";
}
