/*
 * Looks up cookies for a url through the shared CookieProcess singleton and returns that call's
 * two-level map as is.
 */
package com.valmevio.utilimpl.lib.responsityimp;

import com.valmevio.utilimpl.cookie.CookieProcess;
import com.valmevio.utilimpl.lib.services.ICookieGet;

import java.util.HashMap;

public class CookieGetImpl implements ICookieGet {
    @Override
    public HashMap<String, HashMap<String, Object>> getCookie(String url) {
        return CookieProcess.getInstance().getCookie(url);
    }
}
