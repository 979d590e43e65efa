/*
 * Default strategy that reads widget parameters from the TimeTracker singleton. writeLog flattens
 * protocol, fixed and original widget values into one positional array and passes it to
 * ActionLogUtils.writeActionLog. Parameter arrays come from a caller's list or from
 * CommonLogParamsManager's common values for a page type, and fillParamArray then overwrites
 * chosen slots by index. Map keys are dropped, so each value's position depends on the insertion
 * order of its LinkedHashMap.
 */
package com.dortefen.actionlog.strategy;

import android.content.Context;
import android.text.TextUtils;

import com.dortefen.actionlog.builder.CommonLogParamsManager;
import com.dortefen.actionlog.client.ActionLogConstant;
import com.dortefen.actionlog.client.ActionLogUtils;
import com.dortefen.actionlog.utils.LogPrinter;
import com.dortefen.actionlog.utils.TimeTracker;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 默认打点
 * 
 */
public class DefaultStrategy extends ActionLogStrategy {

    @Override
    public LinkedHashMap<String, String> parseParams(String widget) {
        LinkedHashMap<String, String> widgetParams = new LinkedHashMap<>();
        if (!TextUtils.isEmpty(widget)) {
            // A null or empty widget skips stopTimeLens and yields a fresh empty map.
            widgetParams = TimeTracker.getInstance().stopTimeLens(widget);
        }
        return widgetParams;
    }

    @Override
    public LinkedHashMap<String, String> parseParamsWithFlag(String widget, boolean canNull) {
        LinkedHashMap<String, String> widgetParams = new LinkedHashMap<>();
        if (!TextUtils.isEmpty(widget)) {
            // canNull is passed straight through to stopTimer.
            widgetParams = TimeTracker.getInstance().stopTimer(widget, canNull);
        }
        return widgetParams;
    }

    @Override
    public void writeLog(Context context, String pageType, String actionType, String cV, String[] protoclomParamArray,
                         LinkedHashMap<String, String> fixWidgetParams, LinkedHashMap<String, String> originWidgetParams,
                         boolean releaseOnly) {
        // 合并协议内数据
        String[] mergeParams;
        if (protoclomParamArray != null) {
            int flexibleCapacity = 0;
            int originParamCapacity = 0;
            if (fixWidgetParams != null) {
                flexibleCapacity = fixWidgetParams.size();
            }
            if (originWidgetParams != null) {
                originParamCapacity = originWidgetParams.size();
            }

            // Example: 3 protocol values, 2 fixed and 1 original give 6 slots, with protocol at
            // 0–2, fixed at 3–4 and original at 5.
            mergeParams = new String[protoclomParamArray.length + flexibleCapacity + originParamCapacity];

            // 复制固定参数
            System.arraycopy(protoclomParamArray, 0, mergeParams, 0, protoclomParamArray.length);
            int offsetCapacity = protoclomParamArray.length;

            // 复制灵活参数
            if (fixWidgetParams != null) {
                String[] fixProtoclomParamArray = fixWidgetParams.values().toArray(new String[0]);
                System.arraycopy(fixProtoclomParamArray, 0, mergeParams, offsetCapacity, fixProtoclomParamArray.length);
                // Advancing the offset makes the original values land after the fixed ones instead
                // of overwriting them.
                offsetCapacity += fixProtoclomParamArray.length;
            }

            // 原始的灵活参数
            if (originWidgetParams != null) {
                String[] originProtoclomParamArray = originWidgetParams.values().toArray(new String[0]);
                System.arraycopy(originProtoclomParamArray, 0, mergeParams, offsetCapacity, originProtoclomParamArray.length);
            }
        } else {
            // Without a protocol array both widget maps are discarded and a single empty string is
            // written.
            mergeParams = new String[]{""};
        }

        if (!ActionLogConstant.IS_RELEASE_PACKGAGE) {
            LogPrinter.log("WbuTownActionLogBuilder", "发送埋点 默认策略 pageType：" + pageType + " actionType：" + actionType);
            LogPrinter.log("WbuTownActionLogBuilder", "------------------------------------");
            LogPrinter.log("WbuTownActionLogBuilder", "发送埋点 默认策略 pageType：公共参数：" + Arrays.toString(mergeParams));
            LogPrinter.log("WbuTownActionLogBuilder", "------------------------------------");
        }
        // In a release build a releaseOnly call returns here without writing. In any other case
        // the record goes to writeActionLog.
        if (releaseOnly && ActionLogConstant.IS_RELEASE_PACKGAGE) {
            return;
        }
        ActionLogUtils.writeActionLog(context, pageType, actionType, cV, mergeParams);
    }

    @Override
    public String[] toParamArray(List<String> customParamsList, String startPageType) {
        // When the list has at most 6 items, toArray fills this array and leaves the trailing
        // slots null: 4 items fill slots 0–3, and 4–5 stay null. A longer list gets a new array of
        // its own length.
        String[] paramArray = new String[6];
        if (customParamsList != null && !customParamsList.isEmpty()) {
            paramArray = customParamsList.toArray(paramArray);
        } else {
            // A null or empty list falls back to the common parameters for the start page type.
            paramArray = CommonLogParamsManager.getInstance().getCommonActionLogParams(startPageType);
        }
        return paramArray;
    }

    @Override
    public String[] fillParamArray(String[] paramArray, LinkedHashMap<Integer, String> customParamsMap) {
        // Null keys and indexes at or beyond the array length are skipped. Example: length 6 with
        // {2:"a", 9:"b"} sets slot 2 and ignores 9. A negative key would throw
        // ArrayIndexOutOfBoundsException.
        if (customParamsMap != null && customParamsMap.size() > 0) {
            for (Map.Entry<Integer, String> item : customParamsMap.entrySet()) {
                Integer offset = item.getKey();
                if (offset == null) {
                    continue;
                }
                if (offset >= paramArray.length) {
                    continue;
                }
                // The array is changed in place, and the same reference is returned.
                paramArray[offset] = item.getValue();
            }
        }
        return paramArray;
    }

}
