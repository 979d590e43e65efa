/*
 * Normalizes a log payload: text starting with a brace or bracket is parsed as a JSON object or
 * array and re-serialized, and anything else, XML included, comes back unchanged.
 */
package com.dortefen.rx.storage.log.formatter;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonXmlFormatter {

    public static String format(String str) {
        if (TextUtils.isEmpty(str)) {
            // Null and empty input both map to this fixed message rather than to null.
            return "Empty/Null json/xml content.(This msg from logger)";
        }
        String msg = str;
        if (msg.startsWith("{")) {
            try {
                JSONObject jsonObject = new JSONObject(msg);
                // toString() with no indent argument emits compact single-line JSON, so this
                // normalizes spacing rather than pretty-printing.
                msg = jsonObject.toString();
            } catch (JSONException e) {
                // On a parse error msg keeps the original text.
                e.printStackTrace();
            }
        } else if (msg.startsWith("[")) {
            try {
                JSONArray jsonArray = new JSONArray(msg);
                msg = jsonArray.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return msg;
    }

}
