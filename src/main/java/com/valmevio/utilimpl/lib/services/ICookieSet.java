package com.valmevio.utilimpl.lib.services;

import com.valmevio.utilimpl.lib.model.CookieBean;

public interface ICookieSet {
    /**
     * 设置cookie
     *
     * @param url 需要植入的url
     * @param cookie 需要植入的内容
     * @return 设置cookie后返回成功或者失败
     */
     boolean setCookie(String url, CookieBean cookie);
}
