/*
 * String helpers for hashing, keyword search, index letters, lenient number parsing and duration
 * text. getFirstLetter delegates to getAlpha, so both use one rule for the "#" bucket. parseInt
 * and parseLong never throw: empty or malformed input maps to zero.
 */
package com.common.gmacs.utils;

import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StringUtil {

    /**
     * 32 位小写 MD5；null 按空串计算。
     */
    public static String MD5(String str) {
        if (str == null) {
            str = "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // The UTF-8 bytes are hashed, so the same text gives the same digest whatever the
            // default charset.
            byte[] bytes = digest.digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // Masking with 0xff stops negative bytes from printing sign-extended. Each byte
                // gives exactly two hex digits, so 16 digest bytes give 32 characters.
                builder.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // When the MD5 algorithm is unavailable, this returns the decimal hashCode instead,
            // which is not 32 hex characters.
            return String.valueOf(str.hashCode());
        }
    }

    /**
     * keyword 在 src 中每次出现的起始下标（不重叠）；没有出现或参数为空时返回 null。
     */
    public static int[] getAllIndex(String src, String keyword) {
        if (TextUtils.isEmpty(src) || TextUtils.isEmpty(keyword)) {
            return null;
        }
        // Both strings are lowercased with Locale.ROOT, so matching ignores case the same way on
        // every device locale.
        String lowerSrc = src.toLowerCase(Locale.ROOT);
        String lowerKey = keyword.toLowerCase(Locale.ROOT);
        List<Integer> indexes = new ArrayList<>();
        int from = 0;
        int index;
        while ((index = lowerSrc.indexOf(lowerKey, from)) >= 0) {
            indexes.add(index);
            // The search resumes after the whole match, so matches never overlap: "aaaa" with "aa"
            // gives [0, 2], not [0, 1, 2].
            from = index + lowerKey.length();
        }
        if (indexes.isEmpty()) {
            return null;
        }
        int[] result = new int[indexes.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = indexes.get(i);
        }
        return result;
    }

    /**
     * 首字符为字母时返回其大写，否则返回 "#"。
     */
    public static String getAlpha(String str) {
        if (TextUtils.isEmpty(str)) {
            return "#";
        }
        // Whitespace is trimmed first, and a blank string gives '#'. Only ASCII A to Z count, so a
        // first character such as 'é' or a Chinese character yields "#". Example: " bob" gives
        // "B".
        char c = Character.toUpperCase(str.trim().isEmpty() ? '#' : str.trim().charAt(0));
        if (c >= 'A' && c <= 'Z') {
            return String.valueOf(c);
        }
        return "#";
    }

    /**
     * 拼音串的索引字母，规则同 getAlpha。
     */
    public static String getFirstLetter(String spell) {
        return getAlpha(spell);
    }

    public static int parseInt(String str) {
        if (TextUtils.isEmpty(str)) {
            return 0;
        }
        try {
            // Surrounding whitespace is trimmed, so " 42 " gives 42. An out-of-range value such as
            // "3000000000" throws NumberFormatException and yields 0.
            return Integer.parseInt(str.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static long parseLong(String str) {
        if (TextUtils.isEmpty(str)) {
            return 0L;
        }
        try {
            // Same trimming and zero fallback as parseInt, with the wider long range.
            return Long.parseLong(str.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * 秒数转为 mm:ss，满一小时为 h:mm:ss；负数按 0。
     */
    public static String secondsToClockTime(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        // Example: 3725 seconds gives 1 hour, 2 minutes and 5 seconds, so "1:02:05"; 65 gives
        // "01:05".
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, secs);
    }
}
