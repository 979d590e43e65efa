/*
 * Contract for a logging strategy: it turns a widget key into timed parameters, builds and fills
 * positional parameter arrays, and writes one record from protocol and widget parameters.
 */
package com.dortefen.actionlog.strategy;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.List;

public abstract class ActionLogStrategy {
    public abstract LinkedHashMap<String, String> parseParams(String widget);

    public abstract LinkedHashMap<String, String> parseParamsWithFlag(String widget, boolean b);

    public abstract void writeLog(Context context, String pageType, String actionType, String cV, String[] protoclomParamArray,
                                  LinkedHashMap<String, String> fixWidgetParams, LinkedHashMap<String, String> originWidgetParams, boolean releaseOnly);

    public abstract String[] toParamArray(List<String> pageType, String nextPageType);

    /**
     * Keys of customized are indexes into params.
     */
    public abstract String[] fillParamArray(String[] params, LinkedHashMap<Integer, String> customized);
}
