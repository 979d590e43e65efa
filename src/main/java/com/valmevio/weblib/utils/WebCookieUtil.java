/*
 * Copies the stored ppu into WebView's cookie store under a page URL's host. An empty URL, host or
 * ppu makes it return without writing anything.
 */
package com.valmevio.weblib.utils;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.valmevio.datastorageimpl.lib.utils.DBStorage;

/**
 * 把登录得到的用户凭证（ppu）同步成页面域名下的 PPU cookie
 */
public class WebCookieUtil {

    /**
     * DBStorage key the login module stores the user's ppu under.
     */
    public static final String PPU_KEY = "ppu";

    public void syncCollegeUserToken(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        String host = Uri.parse(url).getHost();
        if (TextUtils.isEmpty(host)) {
            return;
        }
        String ppu = DBStorage.getInstance().getString(PPU_KEY);
        if (TextUtils.isEmpty(ppu)) {
            return;
        }
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Setting Domain to this URL's host sends the cookie to that host and its subdomains;
        // Path=/ covers every page on them.
        cookieManager.setCookie(url, "PPU=" + ppu + ";Domain=" + host + ";Path=/");
        // flush writes the cookie store to storage now instead of waiting for the periodic sync.
        cookieManager.flush();
    }
}
