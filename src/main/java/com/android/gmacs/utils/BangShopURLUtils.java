/*
 * Builds the web page URLs for a shop-management page. getAllotManageURL picks one of three host
 * builders by the value WChatClient.getServerEnvi() returns, and picks which token goes into the
 * query. getAllotTopicURL assembles a URL on a fixed test host whose query depends on an integer
 * line type and, when BangBangLogic supplies shop parameters, a shop ID. The class keeps no state,
 * and every call reads the environment again.
 */
package com.android.gmacs.utils;

import android.text.TextUtils;

import com.android.gmacs.logic.BangBangLogic;
import com.common.gmacs.core.WChatClient;
import com.common.gmacs.parse.contact.ShopParams;
import com.common.gmacs.utils.GLog;

public class BangShopURLUtils {

    /**
     * Each of the three builders appends bizLineId and btoken exactly as given, so a null argument
     * appears as the text null in the query.
     */
    private String buildBangIntegURL(String bizLineId, String btoken) {
        return "https://shop-manage-integ.example/m/#/main/bizLineId=" + bizLineId + "&btoken=" + btoken;
    }

    private String buildBxmURL(String bizLineId, String btoken) {
        return "https://shop-manage.example/m/#/main/bizLineId=" + bizLineId + "&btoken=" + btoken;
    }

    private String buildWisBackendURL(String bizLineId, String btoken) {
        return "https://shop-manage-test.example/m/#/main/bizLineId=" + bizLineId + "&btoken=" + btoken;
    }

    /**
     * 根据服务器环境获取分配管理页面的URL
     * @param state 为0时使用传入的token，否则提示获取BToken失败并使用fastToken
     * @param BizId 业务线ID
     * @param token 为空时使用fastToken
     * @param fastToken 备用token
     * @return 页面URL
     */
    public String getAllotManageURL(int state, String BizId, String token, String fastToken) {
        // State 0 is the only path that looks at token. TextUtils.isEmpty treats null and ""
        // alike, and in both cases fastToken is used instead.
        if (state == 0) {
            // Environments 1 and 2 share the test builder, and 4 selects the integ builder. Any
            // other value, 0 or 3 for example, falls through to buildBxmURL.
            if (2 == WChatClient.getServerEnvi()
                    || 1 == WChatClient.getServerEnvi()) {
                return TextUtils.isEmpty(token) ? buildWisBackendURL(BizId, fastToken) : buildWisBackendURL(BizId, token);
            } else if (4 == WChatClient.getServerEnvi()) {
                return TextUtils.isEmpty(token) ? buildBangIntegURL(BizId, fastToken) : buildBangIntegURL(BizId, token);
            } else {
                return TextUtils.isEmpty(token) ? buildBxmURL(BizId, fastToken) : buildBxmURL(BizId, token);
            }
        }
        // Any nonzero state shows the toast and then always uses fastToken, ignoring token. For
        // example, state -1 with environment 4 and BizId "7" returns buildBangIntegURL("7",
        // fastToken).
        ToastUtil.showToast("获取BToken失败！");
        if (2 == WChatClient.getServerEnvi()
                || 1 == WChatClient.getServerEnvi()) {
            return buildWisBackendURL(BizId, fastToken);
        } else if (4 == WChatClient.getServerEnvi()) {
            return buildBangIntegURL(BizId, fastToken);
        } else {
            return buildBxmURL(BizId, fastToken);
        }
    }

    /**
     * 获取目的Topic的URL
     *
     * @param state 进线类型（1、2、3）
     * @param BizId 用户来源
     * @param uid 用户ID
     * @param bangsShops 提供店铺参数，可为空
     * @return 页面URL，类型不支持时返回"error"
     */
    public String getAllotTopicURL(int state, int BizId, String uid, BangBangLogic bangsShops) {
        // Every successful branch starts from this prefix, and the btoken is derived from the
        // other two values. For example, uid "u1" with BizId 3 gives btoken=test_u1_3.
        String cUrl_01 = "http://shop-manage-test.example/m/im/demo/#/" +
                "??userId=" + uid +
                "&userSource=" + BizId +
                "&btoken=test_" + uid + "_" + BizId;


        // serviceLine: 品类(租房：zufang， 二手房：ershoufang，二手车：ershouche)
        if (state == 1) {
            // Without shop parameters the URL carries an empty shopId but is still returned as a
            // valid result.
            cUrl_01 += "&shopId=" +
                    "&type=2" +
                    "&bg=agent" +
                    "&serviceLine=ershoufang";
            if (bangsShops != null) {
                // When shop parameters exist, the whole string is rebuilt rather than appended to,
                // because shopId must sit in the middle of the query.
                ShopParams ShopsElementTemp = bangsShops.getEEShopParams();
                if (ShopsElementTemp != null) {
                    cUrl_01 = "http://shop-manage-test.example/m/im/demo/#/" +
                            "??userId=" + uid +
                            "&userSource=" + BizId +
                            "&btoken=test_" + uid + "_" + BizId +
                            "&shopId=" + ShopsElementTemp.getShopId() +
                            "&type=2" +
                            "&bg=agent" +
                            "&serviceLine=ershoufang";
                }
            }

            GLog.nativeLog("getAllotTopicURL,Shop : " + cUrl_01);
            return cUrl_01;

        } else if (state == 2) {
            cUrl_01 += "&shopId=" + "" +
                    "&type=1" +
                    "&bg=agent" +
                    "&serviceLine=zufang";
            if (bangsShops != null) {
                // Line type 2 reads the person shop parameters, unlike type 1, which reads
                // getEEShopParams.
                ShopParams ShopsElementTemp = bangsShops.getPersonShopParams();
                if (ShopsElementTemp != null) {
                    cUrl_01 = "http://shop-manage-test.example/m/im/demo/#/" +
                            "??userId=" + uid +
                            "&userSource=" + BizId +
                            "&btoken=test_" + uid + "_" + BizId +
                            "&shopId=" + ShopsElementTemp.getShopId() +
                            "&type=1" +
                            "&bg=agent" +
                            "&serviceLine=zufang";
                }
            }
            GLog.nativeLog("getAllotTopicURL,Person : " + cUrl_01);
            return cUrl_01;
        } else if (state == 3) {
            // Without shop parameters, type 3 yields the same zufang, type=1 query as type 2.
            cUrl_01 += "&shopId=" + "" +
                            "&type=1" +
                            "&bg=agent" +
                            "&serviceLine=zufang";

                if (bangsShops != null) {
                    ShopParams ShopsElementTemp = bangsShops.getPersonShopParams();
                    // With person shop parameters, type 3 switches to a different parameter set:
                    // type=2, bg=58car, ershouche, plus bid, trade_id and env. The result
                    // therefore depends on whether a shop was found.
                    if (ShopsElementTemp != null) {
                        cUrl_01 = "http://shop-manage-test.example/m/im/demo/#/" +
                                "??userId=" + uid +
                                "&userSource=" + BizId +
                                "&btoken=test_" + uid + "_" + BizId +
                                "&shopId=" + ShopsElementTemp.getShopId() +
                                "&type=2" +
                                "&bg=58car" +
                                "&serviceLine=ershouche" +
                                "&bid=4" +
                                "&trade_id=401" +
                                "&env=qa";

                    }
                }
                GLog.nativeLog("getAllotTopicURL,Four : " + cUrl_01);
                return cUrl_01;
        }

        // Any state other than 1, 2 or 3, including 0, returns the literal string "error" instead
        // of null, so callers must compare against it.
        GLog.nativeLog("getAllotTopicURL : error! ! ! type is empty! ! !");
        return "error";

    }

}
