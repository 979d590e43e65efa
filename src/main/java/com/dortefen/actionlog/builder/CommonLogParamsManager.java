/*
 * An eagerly created singleton that hands out a fresh six-slot array on every call, so each caller
 * can fill its copy without affecting others. Example: "list" gives ["list", "", "", "", "", ""];
 * null gives six empty strings.
 */
package com.dortefen.actionlog.builder;

/**
 * 打点的公共参数：6 个位置，第 0 位为起始页 pagetype，其余位置由调用方按下标填写（fillParamArray）
 */
public class CommonLogParamsManager {

    private static final int COMMON_PARAM_SIZE = 6;

    private static final CommonLogParamsManager instance = new CommonLogParamsManager();

    private CommonLogParamsManager() {
    }

    public static CommonLogParamsManager getInstance() {
        return instance;
    }

    public String[] getCommonActionLogParams(String startPageType) {
        String[] params = new String[COMMON_PARAM_SIZE];
        for (int i = 0; i < COMMON_PARAM_SIZE; i++) {
            params[i] = "";
        }
        params[0] = startPageType == null ? "" : startPageType;
        return params;
    }
}
