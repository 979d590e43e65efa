package com.alipay.sdk.app;

import android.app.Activity;

/**
 * Stand-in for Alipay's PayTask (the Alipay SDK is not served by Maven Central). It shows no
 * cashier and takes no money: pay() answers "not paid" (resultStatus 6001, the user left the
 * cashier) unless a test has called setPaid(true), then it answers 9000 (paid). The last order
 * string handed to it is kept for tests.
 */
public class PayTask {

    private static volatile boolean sPaid;
    private static volatile String sLastOrderInfo;

    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo, boolean isShowPayLoading) {
        sLastOrderInfo = orderInfo;
        if (sPaid) {
            return "resultStatus={9000};memo={};result={success=\"true\"}";
        }
        return "resultStatus={6001};memo={};result={}";
    }

    /** Test only: whether the next payments answer paid */
    public static void setPaid(boolean paid) {
        sPaid = paid;
    }

    /** Test only: the order string of the last pay() call, or null */
    public static String getLastOrderInfo() {
        return sLastOrderInfo;
    }

    /** Test only: forgets the last order string and answers "not paid" again */
    public static void reset() {
        sPaid = false;
        sLastOrderInfo = null;
    }
}
