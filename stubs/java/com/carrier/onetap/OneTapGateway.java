package com.carrier.onetap;

import android.content.Context;

/**
 * Stand-in for the mobile carriers' one-tap login SDK (the "gateway"): no registry serves it, and
 * the real one asks the carrier's network for the number of the SIM in use. This one answers from a
 * configured number: the system property "jiuyetong.gateway.phone" (or setPhone), carrier from
 * "jiuyetong.gateway.operator" (1 telecom, 2 mobile, 3 unicom; default 2). Without a number it
 * answers code 1 ("no number"), as the real SDK does without mobile data. The login token it hands
 * out is "gw:" + number, which the passport stand-in accepts.
 */
public final class OneTapGateway {

    public interface Callback {
        /**
         * code 0 on success; maskedPhone and sessionId are set by prefetch, token by getToken.
         */
        void onResult(int code, String msg, int operator, String maskedPhone, String sessionId, String token);
    }

    private static volatile String phone;
    private static volatile int sessionCounter;

    private OneTapGateway() {
    }

    /**
     * Sets the number the stand-in answers with; null falls back to the system property.
     */
    public static void setPhone(String number) {
        phone = number;
    }

    private static String number() {
        String p = phone;
        if (p == null) {
            p = System.getProperty("jiuyetong.gateway.phone");
        }
        return p == null || p.length() == 0 ? null : p;
    }

    private static int operator() {
        try {
            return Integer.parseInt(System.getProperty("jiuyetong.gateway.operator", "2"));
        } catch (NumberFormatException e) {
            return 2;
        }
    }

    public static boolean isAvailable(Context context) {
        return number() != null;
    }

    public static void prefetch(Context context, String appId, Callback callback) {
        String p = number();
        if (p == null) {
            callback.onResult(1, "未获取到本机号码", 0, null, null, null);
            return;
        }
        String masked = p.length() == 11 ? p.substring(0, 3) + "****" + p.substring(7) : p;
        callback.onResult(0, "成功", operator(), masked, "gw-session-" + (++sessionCounter), null);
    }

    public static void getToken(Context context, String appId, String sessionId, Callback callback) {
        String p = number();
        if (p == null || sessionId == null) {
            callback.onResult(1, "未获取到本机号码", 0, null, sessionId, null);
            return;
        }
        callback.onResult(0, "成功", operator(), null, sessionId, "gw:" + p);
    }
}
