/*
 * Holds shared constants for the chat module: two check-mode codes, key-value service URLs, a
 * static map image template, and two lists of card type names. It also declares a marker
 * annotation that is kept only in source.
 */
package com.android.gmacs;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CustomerDefine {
    /**
     * Both values are plain int codes and are not bound to any enum.
     */
    public static final int checkModeFirst = 1;
    public static final int checkModeSecond = 2;

    public static String luaSetUrl = "http://203.0.113.22:8001/lua/set?key=";
    public static String luaGetUrl = "http://203.0.113.22:8001/lua/get?key=";

    /**
     * Format template with four %s slots, two for the map center and two for the marker, filled in
     * that order. Width, height and zoom are fixed in the string.
     */
    public static String staticMapUrl = "http://api.map.baidu.com/staticimage?ak=YOUR_BAIDU_MAP_AK&" +
            "mcode=YOUR_MCODE" +
            "&width=468&height=185&center=%s,%s&zoom=17&markers=%s,%s&markerStyles=-1," +
            "http://pic.example/im/v1/n_v2f6da7a82e721452fa8fcfdd012d88f8a.png,-1";

    public static String[] cardTypeNames = new String[]{
            "tip",
            "modify_msg",
            "operation_tip",
            "auth_tip",
            "call",
            "req_friend",
            "invitee_agreement",
            "standard_evaluate_card1",//评价类卡片
            "standard_evaluate_card2",
            "default_contactinfo_card",
            "provide_contactinfo_card",
            "shop_common_card",
    };

    /**
     * Differs from cardTypeNames in two ways: it leaves out "default_contactinfo_card" and adds
     * "universal_card6" and "universal_card7", so it has 13 entries against 12.
     */
    public static String[] cardTypeNamesFiltered = new String[]{
            "tip",
            "modify_msg",
            "operation_tip",
            "auth_tip",
            "call",
            "req_friend",
            "invitee_agreement",
            "standard_evaluate_card1",
            "standard_evaluate_card2",
            "provide_contactinfo_card",
            "shop_common_card",
            "universal_card6",
            "universal_card7",//微聊通用card卡片
    };

    /**
     * SOURCE retention means the compiler drops this annotation, so it cannot be read at runtime.
     * It declares no members.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CheckForbiddenMode {
    }
}
