/*
 * Checks HttpHeaderParser.parseCacheHeaders on header maps built by hand, with no server involved.
 * Times are compared within a two-second window of a clock reading taken at the start of each
 * test, so small delays do not fail them. It covers max-age, stale-while-revalidate,
 * must-revalidate, no-cache and no-store, and Expires measured against Date, plus the charset read
 * from a content-type header.
 */
package com.dortefen.commoncode.network.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dortefen.commoncode.network.Cache;
import com.dortefen.commoncode.network.NetworkResponse;
import com.dortefen.commoncode.network.RespInputStream;

import org.apache.http.impl.cookie.DateUtils;
import org.junit.Test;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** Cache expiry from response headers, and the charset rule. */
public class HttpHeaderParserTest {

    /**
     * Takes alternating header names and values, so an odd count throws on the missing value; the
     * response body is an empty stream, since only headers matter.
     */
    private static Cache.Entry parse(String... nameValues) {
        Map<String, String> headers = new HashMap<>();
        for (int i = 0; i < nameValues.length; i += 2) {
            headers.put(nameValues[i], nameValues[i + 1]);
        }
        return HttpHeaderParser.parseCacheHeaders(new NetworkResponse(new RespInputStream(new byte[0]), headers));
    }

    private static void assertAbout(long expected, long actual) {
        // Allows under 2000 ms either way, enough for the gap between the test's clock reading and
        // the parser's own.
        assertTrue("expected about " + expected + " but was " + actual, Math.abs(expected - actual) < 2000);
    }

    @Test
    public void maxAgeSetsBothExpiries_staleWhileRevalidateOnlyTheHardOne() {
        long now = System.currentTimeMillis();
        Cache.Entry entry = parse("Cache-Control", "public, max-age=60", "ETag", "\"x\"");
        assertAbout(now + 60000, entry.softTtl);
        // Without stale-while-revalidate the soft and hard expiries are the same instant.
        assertEquals(entry.softTtl, entry.ttl);
        assertEquals("\"x\"", entry.etag);

        Cache.Entry stale = parse("Cache-Control", "max-age=60, stale-while-revalidate=30");
        assertAbout(now + 60000, stale.softTtl);
        // The hard expiry adds the stale window on top: 60 s + 30 s = now + 90000 ms, while the
        // soft one stays at now + 60000 ms.
        assertAbout(now + 90000, stale.ttl);

        Cache.Entry revalidate = parse("Cache-Control", "max-age=60, stale-while-revalidate=30, must-revalidate");
        // must-revalidate cancels the stale window, so ttl collapses back to softTtl.
        assertEquals(revalidate.softTtl, revalidate.ttl);
    }

    @Test
    public void noCacheAndNoStoreGiveNoEntry() {
        assertNull(parse("Cache-Control", "no-cache"));
        assertNull(parse("Cache-Control", "private, no-store"));
    }

    @Test
    public void expiresCountsFromTheServerDate_cacheControlWins() {
        long now = System.currentTimeMillis();
        String date = DateUtils.formatDate(new Date(now - 3600000L));
        // Date is an hour in the past and Expires two minutes after it; only the 120000 ms
        // difference is applied, from now.
        String expires = DateUtils.formatDate(new Date(now - 3600000L + 120000L));
        Cache.Entry entry = parse("Date", date, "Expires", expires);
        // Expires - Date = 2 minutes, counted from now whatever the clock of the server
        assertAbout(now + 120000, entry.softTtl);
        assertTrue(entry.serverDate > 0);

        Cache.Entry both = parse("Date", date, "Expires", expires, "Cache-Control", "max-age=5");
        // max-age=5 takes precedence over Expires, giving now + 5000 ms instead of now + 120000
        // ms.
        assertAbout(now + 5000, both.ttl);

        // no caching headers: expired at once
        assertEquals(0, parse("Content-Type", "text/plain").ttl);
        assertTrue(parse().isExpired());
    }

    @Test
    public void charsetComesFromContentTypeInAnyCase() {
        Map<String, String> headers = new HashMap<>();
        headers.put("content-type", "text/html; charset=GBK");
        // A lower-case header name still yields the charset from its parameter.
        assertEquals("GBK", HttpHeaderParser.parseCharset(headers, "UTF-8"));
        headers.put("content-type", "text/html");
        // No charset parameter means the given default comes back.
        assertEquals("UTF-8", HttpHeaderParser.parseCharset(headers, "UTF-8"));
    }
}
