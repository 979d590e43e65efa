/*
 * Wraps the WebView CookieManager in a lazily built singleton that writes, reads and clears
 * cookies. setCookie checks a CookieBean against the URL host in buildHttpCookie, renders the
 * result as a Set-Cookie style string in toCookieHeader, then stores and flushes it. getCookie
 * splits the manager's cookie string for a URL and maps each name to its attributes. Failures come
 * back as false or null, not as exceptions.
 */
package com.valmevio.utilimpl.cookie;

import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import com.valmevio.utilimpl.lib.model.CookieBean;

import java.net.HttpCookie;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * @description: This is a Cookie Utils
 */
public class CookieProcess {

    /**
     * Process-wide store shared by every WebView in the app; all reads, writes and removals here
     * go through it.
     */
    private CookieManager cookieManager;
    private DateFormUtil dateFormUtil;

    //Http Only for Android is supported on Api >= 24.
    private static final boolean HTTP_ONLY_SUPPORTED = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;

    private static final String INVALID_URL_MESSAGE = "Invalid URL: It may be missing a protocol (ex. http:// or https://).";
    private static final String UNABLE_TO_ADD_COOKIE_MESSAGE = "Unable to add cookie - invalid values";
    private static final String GET_ALL_COOKIES_UNSUPPORTED_MESSAGE = "Get all cookies not supported for Android (iOS only)";
    private static final String REMOVE_COOKIE_BY_NAME_UNSUPPORTED_MESSAGE = "Cannot remove a single cookie by name on Android";
    private static final String HOST_DOMAIN_MISMATCH_MESSAGE = "Cookie URL host %s and domain %s mismatched. The cookie won't set correctly.";

    /**
     * Private, so the holder's instance is the only one. Turning on acceptance changes the shared
     * manager for the whole app.
     */
    private CookieProcess() {
        cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        dateFormUtil = new DateFormUtil();
    }

    // 使用静态类创建单例
    private static class CookieProcessHolder {
        /**
         * The JVM builds this when getInstance first touches the holder class, so creation is lazy
         * and happens once without locks.
         */
        private static CookieProcess instance = new CookieProcess();
    }

    public static CookieProcess getInstance() {
        return CookieProcessHolder.instance;
    }

    /**
     * 设置Cookie，重复设置就覆盖
     */
    public boolean setCookie(String url, CookieBean cookieBean) {
        // Every exception becomes false, including the URL and host mismatch errors from
        // buildHttpCookie. True only means the string reached the manager, because storeCookie
        // ignores the manager's own result.
        try {
            //generate Cookie from URL and cookie params
            HttpCookie innerCookie = buildHttpCookie(url, cookieBean);
            //generate the cookieString from Cookie
            String cookieString = toCookieHeader(innerCookie);
            if (TextUtils.isEmpty(cookieString)) {
                return false;
            }
            storeCookie(url, cookieString);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public HashMap<String, HashMap<String, Object>> getCookie(String url) {
        // An empty URL or any parse error gives null, while a URL with no stored cookies gives an
        // empty map.
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            return parseAllCookies(url);
        } catch (Exception e) {
            return null;
        }
    }

    public boolean clearCooKie() {
        // Removes every cookie held by the manager, not only those for one URL. The removal's
        // callback runs later on the looper, so the result is whether any cookie is left: the
        // manager answers hasCookies after the removal queued before it.
        cookieManager.removeAllCookies(null);
        return !cookieManager.hasCookies();
    }

    /**
     * 保存Cookie
     */
    private void storeCookie(String url, String cookieString) {
        try {
            cookieManager.setCookie(url, cookieString, new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean value) {
                }
            });
            // Writes the in-memory cookies to persistent storage so the new cookie outlives the
            // process.
            cookieManager.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private HashMap<String, HashMap<String, Object>> parseAllCookies(String url) throws Exception {
        HashMap<String, HashMap<String, Object>> allCookiesMap = new HashMap<>();
        // The manager returns only name=value pairs joined by semicolons, e.g. "a=1; b=2", so the
        // parsed cookies carry no domain, path or expiry of their own.
        String allCookies = cookieManager.getCookie(url);
        if (!TextUtils.isEmpty(allCookies)) {
            String[] cookieHeaders = allCookies.split(";");
            for (String singleCookie: cookieHeaders) {
                if (singleCookie != null && !TextUtils.isEmpty(singleCookie.trim())) {
                    // HttpCookie.parse throws for a piece without '=', and that makes the whole
                    // getCookie call return null.
                    List<HttpCookie> cookies = HttpCookie.parse(singleCookie);
                    for (HttpCookie cookie : cookies) {
                        if (cookie != null ) {
                            String name = cookie.getName();
                            String value = cookie.getValue();
                            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
                                HashMap<String, Object> cookieMap = toCookieMap(cookie);
                                // If a name repeats, as when two paths hold the same cookie, the
                                // value that comes later in the string wins.
                                allCookiesMap.put(name, cookieMap);
                            }
                        }
                    }
                }
            }
        }
        return allCookiesMap;
    }

    private HashMap<String, Object> toCookieMap(HttpCookie cookie) {
        HashMap<String, Object> cookieMap = new HashMap<>();
        cookieMap.put("name", cookie.getName());
        cookieMap.put("value", cookie.getValue());
        cookieMap.put("domain", cookie.getDomain());
        cookieMap.put("path", cookie.getPath());
        cookieMap.put("secure", cookie.getSecure());
        if (HTTP_ONLY_SUPPORTED) {
            cookieMap.put("httpOnly", cookie.isHttpOnly());
        }
        // Cookies read back from the manager report the default -1 here, so no expires entry is
        // added for them.
        long expires = cookie.getMaxAge();
        if (expires > 0) {
            String expiry = dateFormUtil.formatDate((new Date(expires)));
            if (!TextUtils.isEmpty(expiry)) {
                cookieMap.put("expires", expiry);
            }
        }
        return cookieMap;
    }

    private String toCookieHeader(HttpCookie cookie) {
        StringBuilder builder = new StringBuilder();
        // e.g. name token, value abc, domain example.com, path / and secure give "token=abc;
        // domain=example.com; path=/; secure".
        builder.append(cookie.getName())
                .append('=')
                .append(cookie.getValue());

        // hasExpired treats 0 as expired and a negative max-age as never expiring. Only a positive
        // stored time adds an expires attribute.
        if (!cookie.hasExpired()) {
            long expiresAt = cookie.getMaxAge();
            if (expiresAt > 0) {
                String dateString = dateFormUtil.formatDate(new Date(expiresAt), true);
                if (!TextUtils.isEmpty(dateString)) {
                    builder.append("; expires=")
                            .append(dateString);
                }
            }
        }

        if (!TextUtils.isEmpty(cookie.getDomain())) {
            builder.append("; domain=")
                    .append(cookie.getDomain());
        }
        if (!TextUtils.isEmpty(cookie.getPath())) {
            builder.append("; path=")
                    .append(cookie.getPath());
        }

        if (cookie.getSecure()) {
            builder.append("; secure");
        }
        if (HTTP_ONLY_SUPPORTED && cookie.isHttpOnly()) {
            builder.append("; httponly");
        }
        return builder.toString();
    }

    private HttpCookie buildHttpCookie(String url, CookieBean cookie) throws Exception {
        //URL
        URL httpUrl;
        try {
            // A malformed or protocol-less URL throws here, and the cause is replaced with a fixed
            // message.
            httpUrl = new URL(url);
        } catch (Exception e) {
            throw new Exception(INVALID_URL_MESSAGE);
        }
        String topLevelDomain = httpUrl.getHost();
        if (TextUtils.isEmpty(topLevelDomain)) {
            // something wrong with the URL
            throw new Exception(INVALID_URL_MESSAGE);
        }
        //Cookie
        String name = cookie.getKey();
        String value = cookie.getValue();
        // HttpCookie rejects a name that is empty, has reserved characters or starts with '$'.
        // setCookie then returns false.
        HttpCookie cookieBuilder = new HttpCookie(name, value);

        // 1. domain一致性校验
        if (!TextUtils.isEmpty(cookie.getDomain())) {
            String domain = cookie.getDomain();
            if (domain.startsWith(".")) {
                domain = domain.substring(1);
            }
            // Accepted when the host equals the domain or ends with it at a label boundary, e.g.
            // host m.example.com with domain example.com. Otherwise the cookie is refused.
            if (topLevelDomain.endsWith("." + domain) || topLevelDomain.equals(domain)) {
                cookieBuilder.setDomain(domain);
            } else {
                throw new Exception(String.format(HOST_DOMAIN_MISMATCH_MESSAGE, topLevelDomain, domain));
            }
        } else {
            // Without a domain, the cookie is scoped to the exact URL host, e.g. m.example.com.
            cookieBuilder.setDomain(topLevelDomain);
        }
        // 2. 其他属性
        if (!TextUtils.isEmpty(cookie.getPath())) {
            cookieBuilder.setPath(cookie.getPath());
        }
        if (!TextUtils.isEmpty(cookie.getExpires())) {
            Date date = dateFormUtil.parseDate(cookie.getExpires());
            if (date != null) {
                // Stores the expiry's epoch milliseconds as max-age unchanged, and toCookieHeader
                // and toCookieMap wrap that number back into a Date. A date that cannot be parsed
                // leaves max-age unset.
                cookieBuilder.setMaxAge((date.getTime()));
            }
        }
        // Any non-empty secure string marks the cookie secure, whatever its text.
        if (!TextUtils.isEmpty(cookie.getSecure())) {
            cookieBuilder.setSecure(true);
        }
        // Below API 24 the httpOnly flag is dropped without error.
        if (HTTP_ONLY_SUPPORTED && cookie.getHttpOnly()) {
            cookieBuilder.setHttpOnly(true);
        }
        return cookieBuilder;
    }

}
