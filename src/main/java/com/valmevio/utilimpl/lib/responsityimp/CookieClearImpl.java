/*
 * Clears cookies by delegating to the shared CookieProcess singleton and passing its boolean
 * result straight back.
 */
package com.valmevio.utilimpl.lib.responsityimp;

import com.valmevio.utilimpl.cookie.CookieProcess;
import com.valmevio.utilimpl.lib.services.ICookieClear;

public class CookieClearImpl implements ICookieClear {
    @Override
    public boolean clearCookie() {
        return CookieProcess.getInstance().clearCooKie();
    }
}
