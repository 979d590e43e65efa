package com.valmevio.pushimpl.kit.config;

import android.os.Build;

/**
 * Tells which vendor ROM the device runs, from the manufacturer and the brand.
 */
public class Room {

    public static boolean isEmui() {
        return is("huawei") || is("honor");
    }

    public static boolean isMiui() {
        return is("xiaomi") || is("redmi");
    }

    public static boolean isOppo() {
        return is("oppo") || is("realme") || is("oneplus");
    }

    public static boolean isVivo() {
        return is("vivo");
    }

    private static boolean is(String vendor) {
        return vendor.equalsIgnoreCase(Build.MANUFACTURER) || vendor.equalsIgnoreCase(Build.BRAND);
    }
}
