/*
 * Contract for reading the cookies held for a given url.
 */
package com.valmevio.utilimpl.lib.services;

import java.util.HashMap;

public interface ICookieGet {

    HashMap<String, HashMap<String, Object>> getCookie(String url);
}
