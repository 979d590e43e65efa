package com.telnetor.sdk.utils;

import java.math.BigDecimal;

/**
 * 精确的浮点数运算，以及请求密钥的两段（见 BaseActivity.initVector）
 */
public class Arith {

    /**
     * 精确的减法运算, e.g. 100.0 - 30.1 gives 69.9, not 69.9000000000000057
     */
    public static double sub(double v1, double v2) {
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        return b1.subtract(b2).doubleValue();
    }

    /**
     * A part of the request key: the two parts joined.
     */
    public static String displacement(String first, String second) {
        return first + second;
    }

    /**
     * A part of the request key: the type code as text.
     */
    public static String getType(int type) {
        return String.valueOf(type);
    }
}
