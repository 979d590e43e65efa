/*
 * Derives a small int key from a string's hash code by folding high bits downward, then masking
 * with 0x63.
 */
package com.dortefen.rx.storage.util;

public class KvUtil {
    public static <T> T parser(T clazz, String json) {
        return clazz;
    }

    public static int createKey(String key) {
        int h = key.hashCode();
        h ^= h >>> 20 ^ h >>> 12;
        int differ = h >>> 7 ^ h ^ h >>> 4;

        return differ & 0x63;
    }
}
