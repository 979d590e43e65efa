/*
 * parseCacheHeaders reads the relevant headers and turns the dates into epoch milliseconds through
 * parseDateAsEpoch, which yields 0 for missing or unreadable dates. It returns null when
 * Cache-Control forbids storing. Otherwise it sets the expiry from max-age, or falls back to the
 * gap between Expires and Date, and stores the same time as both TTLs.
 */
package com.android.gmacs.downloader.oneshot;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Builds the cache entry of a response from its Date, Cache-Control, Expires and ETag headers.
 */
public class HttpHeaderParser {

    public static Cache.Entry parseCacheHeaders(NetworkResponse response) {
        long now = System.currentTimeMillis();
        Map<String, String> headers = response.headers;
        // A missing or unparseable date becomes 0 here and for the two headers below.
        long serverDate = parseDateAsEpoch(headers.get("Date"));
        long serverExpires = parseDateAsEpoch(headers.get("Expires"));
        long lastModified = parseDateAsEpoch(headers.get("Last-Modified"));
        long maxAge = 0;
        boolean hasCacheControl = false;
        String cacheControl = headers.get("Cache-Control");
        if (cacheControl != null) {
            hasCacheControl = true;
            // Tokens are split on commas and trimmed, so "public, max-age=60" gives "public" and
            // "max-age=60".
            for (String token : cacheControl.split(",")) {
                token = token.trim();
                if (token.equals("no-cache") || token.equals("no-store")) {
                    // no-cache or no-store returns null at once, so nothing is cached for this
                    // response.
                    return null;
                } else if (token.startsWith("max-age=")) {
                    try {
                        // "max-age=60" gives 60 seconds; a non-number leaves maxAge at its
                        // previous value, 0 at first.
                        maxAge = Long.parseLong(token.substring(8));
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        long softExpire = 0;
        // A Cache-Control header decides alone, even without max-age, in which case the entry
        // expires at once (now + 0).
        if (hasCacheControl) {
            softExpire = now + maxAge * 1000;
        } else if (serverDate > 0 && serverExpires >= serverDate) {
            // Without Cache-Control, Date 12:00:00 and Expires 12:05:00 give now + 300000 ms; an
            // Expires before Date, or no Date, leaves 0.
            softExpire = now + (serverExpires - serverDate);
        }
        Cache.Entry entry = new Cache.Entry();
        entry.data = response.data;
        entry.etag = headers.get("ETag");
        entry.softTtl = softExpire;
        // Hard and soft expiry are the same time.
        entry.ttl = softExpire;
        entry.serverDate = serverDate;
        entry.lastModified = lastModified;
        entry.responseHeaders = headers;
        return entry;
    }

    private static long parseDateAsEpoch(String dateStr) {
        if (dateStr == null) {
            return 0;
        }
        // A new formatter on each call, so concurrent calls share no SimpleDateFormat state;
        // Locale.US makes English day and month names parse.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            // Returns milliseconds since the epoch, read as GMT.
            return format.parse(dateStr).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
