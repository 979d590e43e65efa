/*
 * Parses one text overlay from JSON into public fields and keeps the source object for later deep
 * copies. A missing id, content, size, font, bold or italic falls back to a default through
 * JsonUtil. A missing or malformed argb array quietly resets the colour to 255 in all four
 * channels. A width that is present but bad makes the constructor throw.
 */
package com.zenvelor.timeline;

import com.zenvelor.core.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TextOverlay {
    private JSONObject json;
    public String id;
    public String content;
    public int size;
    public String font;
    public boolean bold;
    public boolean italic;
    public int[] argb = new int[]{255, 255, 255, 255};
    public int width;

    TextOverlay(JSONObject textObj) throws Exception {
        json = textObj;
        id = JsonUtil.getParameterFromJson(textObj, "id", "");
        content = JsonUtil.getParameterFromJson(textObj, "content", "");
        size = JsonUtil.getParameterFromJson(textObj, "size", 10);
        font = JsonUtil.getParameterFromJson(textObj, "font", "");
        bold = JsonUtil.getParameterFromJson(textObj, "bold", false);
        italic = JsonUtil.getParameterFromJson(textObj, "italic", false);
        try {
            JSONArray argbArray = textObj.getJSONArray("argb");
            // Only a four-element array is copied. A non-integer element jumps to the catch, which
            // resets all four values even if earlier ones were already copied.
            if (argbArray.length() == 4) {
                for (int i = 0; i < argbArray.length(); ++i) {
                    argb[i] = argbArray.getInt(i);
                }
            } else {
                argb = new int[]{255, 255, 255, 255};
            }
        } catch (JSONException e) {
            argb = new int[]{255, 255, 255, 255};
        }
        // width is optional, and 0 means absent. When present it must parse as an int greater than
        // 0, or construction fails.
        if (JsonUtil.hasParameter(textObj, "width")) {
            try {
                width = textObj.getInt("width");
            } catch (JSONException exception) {
                throw new Exception("文字width解析失败");
            }
            if (width <= 0) {
                throw new Exception("文字width设置必须大于0");
            }
        } else {
            width = 0;
        }
    }

    /**
     * Reparses the stored text to give an independent copy. It reflects the JSON passed in, not
     * later edits to the public fields.
     */
    public JSONObject getJsonClone() {
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
