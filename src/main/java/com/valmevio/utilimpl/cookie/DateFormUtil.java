package com.valmevio.utilimpl.cookie;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Cookie dates of CookieProcess: pages give and get ISO 8601 dates in GMT
 * ("2030-01-02T03:04:05.000Z"); a cookie header carries the RFC 1123 form
 * ("Wed, 02 Jan 2030 03:04:05 GMT"). null where a date cannot be read or written.
 */
class DateFormUtil {
    private static final String ISO_8601 = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final String RFC_1123 = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";

    Date parseDate(String date) {
        try {
            return format(ISO_8601).parse(date);
        } catch (Exception e) {
            return null;
        }
    }

    String formatDate(Date date) {
        return formatDate(date, false);
    }

    String formatDate(Date date, boolean rfc1123) {
        try {
            return format(rfc1123 ? RFC_1123 : ISO_8601).format(date);
        } catch (Exception e) {
            return null;
        }
    }

    private static SimpleDateFormat format(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }
}
