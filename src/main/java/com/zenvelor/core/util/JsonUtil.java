/*
 * getParameterFromJson picks a conversion from the runtime type of the default, so the caller's
 * default decides the returned type. A missing key, JSON null, a failed number parse and an
 * unmatched type all give the default, and parse errors are logged. parsePercentage throws instead
 * of falling back.
 */
package com.zenvelor.core.util;

import com.zenvelor.core.struct.PercentageStruct;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 读取配置Json的工具：缺少的键、null值或类型无法转换时返回调用方给的默认值。
 */
public class JsonUtil {

    public static boolean hasParameter(JSONObject json, String key) {
        // JSONObject.isNull is true for both an absent key and an explicit null, so neither counts
        // as present.
        return json != null && key != null && json.has(key) && !json.isNull(key);
    }

    /**
     * 按默认值的类型读取参数，例如默认值为0时读出int，为"0"时读出字符串。
     */
    @SuppressWarnings("unchecked")
    public static <T> T getParameterFromJson(JSONObject json, String key, T defaultValue) {
        if (!hasParameter(json, key)) {
            return defaultValue;
        }
        Object value = json.opt(key);
        try {
            if (defaultValue == null) {
                // A null default gives no type to convert to, so the stored value is returned as
                // is.
                return (T) value;
            }
            if (defaultValue instanceof String) {
                // Any value becomes its string form, so 12 gives "12".
                return (T) String.valueOf(value);
            }
            if (defaultValue instanceof Integer) {
                // Text is parsed as a double and then truncated, so " 3.9 " with default 0 gives
                // 3.
                return (T) Integer.valueOf(toNumber(value).intValue());
            }
            if (defaultValue instanceof Long) {
                return (T) Long.valueOf(toNumber(value).longValue());
            }
            if (defaultValue instanceof Float) {
                return (T) Float.valueOf(toNumber(value).floatValue());
            }
            if (defaultValue instanceof Double) {
                return (T) Double.valueOf(toNumber(value).doubleValue());
            }
            if (defaultValue instanceof Boolean) {
                if (value instanceof Boolean) {
                    return (T) value;
                }
                // Only the texts true and false, in any case, are accepted, so "1" falls back to
                // the default.
                String text = String.valueOf(value);
                if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
                    return (T) Boolean.valueOf(text);
                }
                return defaultValue;
            }
            if (defaultValue instanceof JSONArray) {
                return value instanceof JSONArray ? (T) value : defaultValue;
            }
            if (defaultValue instanceof JSONObject) {
                return value instanceof JSONObject ? (T) value : defaultValue;
            }
            // Any other default type matches only a value that is already an instance of its
            // class.
            if (defaultValue.getClass().isInstance(value)) {
                return (T) value;
            }
        } catch (Exception e) {
            // A NumberFormatException from toNumber ends up here, and the default is returned.
            LogUtils.e("JsonUtil", "parameter " + key + " not readable: " + e.getMessage());
        }
        return defaultValue;
    }

    private static Number toNumber(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }
        // Text is trimmed and parsed as a Double, so forms like "2.5" and "1e3" work and other
        // text throws.
        return Double.valueOf(String.valueOf(value).trim());
    }

    /**
     * "20%" 得到 20 与百分比标记，"1500" 得到 1500。不是数字时抛出异常。
     */
    public static PercentageStruct parsePercentage(String input) throws Exception {
        PercentageStruct result = new PercentageStruct();
        if (input == null) {
            throw new Exception("百分比参数为空");
        }
        String text = input.trim();
        // Only a trailing percent sign sets the flag, and spaces on both sides are trimmed, so "
        // 20 % " gives 20 with isPercentage true.
        if (text.endsWith("%")) {
            result.isPercentage = true;
            text = text.substring(0, text.length() - 1).trim();
        }
        try {
            result.value = Double.parseDouble(text);
        } catch (NumberFormatException e) {
            throw new Exception("参数格式不合法：" + input);
        }
        return result;
    }
}
