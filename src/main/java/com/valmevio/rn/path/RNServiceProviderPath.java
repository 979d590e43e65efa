package com.valmevio.rn.path;

/**
 * Service provider paths under the college scheme. Most use the rn host, but HANDLE_EXCEPTION sits
 * under the app host.
 */
public class RNServiceProviderPath {
    /**
     * 加载 RN 页面路径
     */
    public static final String LOAD_RN_CONTAINER = "college://rn/loadRNContainer";

    /**
     * 全局异常处理路径
     */
    public static final String HANDLE_EXCEPTION = "college://app/handleException";

    /**
     * 展示加载中 路径
     */
    public static final String LOADING = "college://rn/Loading";
    /**
     * 弹窗 路径
     */
    public static final String DIALOG = "college://rn/Dialog";
    /**
     * 异常页面
     */
    public static final String ERROR_SCREEN = "college://rn/errorScreen";
    /**
     * RN 容器路径
     */
    public static final String REACT_CONTAINER = "college://rn/ReactContainer";

    /**
     * 同步Cookie 路径
     */
    public static final String SET_COOKIE = "college://rn/setCookie";

    /**
     * 清除所有Cookie 路径
     */
    public static final String CLEAR_ALL_COOKIE = "college://rn/clearAllCookie";

}
