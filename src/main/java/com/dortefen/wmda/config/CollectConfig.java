package com.dortefen.wmda.config;

import android.content.Context;

import java.util.ArrayList;

/**
 * 采集配置：应用 context 与被关闭的采集项（如 "location"、"city"）
 */
public class CollectConfig {

    private static final CollectConfig instance = new CollectConfig();

    private volatile Context context;
    private final ArrayList<String> disabledItems = new ArrayList<String>();

    private CollectConfig() {
    }

    public static CollectConfig getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public ArrayList<String> getDisabledItems() {
        return disabledItems;
    }
}
