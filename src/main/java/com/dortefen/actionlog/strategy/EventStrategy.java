/*
 * Event variant of the default strategy that keeps widget parameters as a key-value map instead of
 * flattening them into the array. It sends that map with the protocol array through
 * ActionLogUtils.writeWbuActionLog. buildEventParams prepares such a map, putting the action flag
 * and an optional event type ahead of the caller's fixed parameters.
 */
package com.dortefen.actionlog.strategy;

import android.content.Context;
import android.text.TextUtils;

import com.dortefen.actionlog.client.ActionLogConstant;
import com.dortefen.actionlog.client.ActionLogUtils;
import com.dortefen.actionlog.utils.LogPrinter;

import java.util.Arrays;
import java.util.LinkedHashMap;

public class EventStrategy extends DefaultStrategy {
	
	public LinkedHashMap<String, String> buildEventParams(LinkedHashMap<String, String> fixWidgetParams, String action, String tagEventType) {
		LinkedHashMap<String, String> widgetParams = new LinkedHashMap<>();
		widgetParams.put("tongzhen_flag", action);
		if (!TextUtils.isEmpty(tagEventType)) {
			widgetParams.put("tz_event_type", tagEventType);
		}
		if (fixWidgetParams != null) {
			// A fixed parameter with the key tongzhen_flag or tz_event_type replaces that value
			// here, but keeps the key's first position.
			widgetParams.putAll(fixWidgetParams);
		}
		return widgetParams;
	}

	@Override
	public void writeLog(Context context, String pageType, String actionType, String cV, String[] protoclomParamArray,
			LinkedHashMap<String, String> fixWidgetParams, LinkedHashMap<String, String> originWidgetParams,
			boolean releaseOnly) {

		if (protoclomParamArray == null) {
			// A null protocol array becomes one empty string, as in DefaultStrategy, but the
			// widget maps are still sent.
			protoclomParamArray = new String[]{""};
		}

		LinkedHashMap<String, String> dynamicParams = new LinkedHashMap<>();
		if (fixWidgetParams != null && !fixWidgetParams.isEmpty()) {
			dynamicParams.putAll(fixWidgetParams);
		}
		if (originWidgetParams != null && !originWidgetParams.isEmpty()) {
			// Original parameters go in last, so they overwrite fixed ones that have the same key.
			dynamicParams.putAll(originWidgetParams);
		}

		if(!ActionLogConstant.IS_RELEASE_PACKGAGE){
			LogPrinter.log("WbuTownActionLogBuilder", "发送埋点 EVENT策略 pageType：" + pageType + " actionType：" + actionType);
			LogPrinter.log("WbuTownActionLogBuilder", "------------------------------------");
			LogPrinter.log("WbuTownActionLogBuilder", "发送埋点 EVENT策略 pageType：公共参数：" + Arrays.toString(protoclomParamArray));
			LogPrinter.log("WbuTownActionLogBuilder", "------------------------------------");
			LogPrinter.log("WbuTownActionLogBuilder", "发送埋点 EVENT策略 pageType：自定义参数：" + dynamicParams);
			LogPrinter.log("WbuTownActionLogBuilder", "------------------------------------");
		}
		
		// releaseOnly is never consulted here, so the record is written in every build.
		ActionLogUtils.writeWbuActionLog(pageType, actionType, cV, dynamicParams,
				protoclomParamArray);
	}

}
