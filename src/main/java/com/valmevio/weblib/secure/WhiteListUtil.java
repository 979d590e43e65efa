/*
 * Stores allowed link ids as one lowercase comma-delimited string in DBStorage under "white_list"
 * and checks membership by substring search.
 */
package com.valmevio.weblib.secure;

import android.content.Context;
import android.text.TextUtils;

import com.valmevio.datastorageimpl.lib.utils.DBStorage;

import java.util.List;

/**
 * 安全策略 白名单管理类
 */
public class WhiteListUtil {

    public static boolean isInWhiteList(Context context, String linkId) {
        if (TextUtils.isEmpty(linkId)) {
            return false;
        }
        try {
            String whiteList = DBStorage.getInstance().getString("white_list");
            // Wrapping the id in commas makes only whole entries match: with ",a.com,b.org,"
            // stored, "B.org" finds ",b.org," but "a" finds nothing.
            if (whiteList.contains("," + linkId.toLowerCase() + ",")) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void saveWhiteList(Context context, List<String> urlList) {
        StringBuilder stringBuilder = new StringBuilder();
        if (urlList != null && !urlList.isEmpty()) {
            for (String key : urlList) {
                stringBuilder.append(",");
                stringBuilder.append(key);
            }
            // The trailing comma closes the last entry; a null or empty list stores an empty
            // string.
            stringBuilder.append(",");
        }
        try {
            DBStorage.getInstance().put("white_list", stringBuilder.toString().toLowerCase());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
