/*
 * Stores a CookieBean for a url through the shared CookieProcess singleton and returns that call's
 * success flag without further checks.
 */
package com.valmevio.utilimpl.lib.responsityimp;

import com.valmevio.utilimpl.cookie.CookieProcess;
import com.valmevio.utilimpl.lib.model.CookieBean;
import com.valmevio.utilimpl.lib.services.ICookieSet;

public class CookieSetImpl implements ICookieSet {
    @Override
    public boolean setCookie(String url, CookieBean cookie) {
        return CookieProcess.getInstance().setCookie(url, cookie);
    }

}
