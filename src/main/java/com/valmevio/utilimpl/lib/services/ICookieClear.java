/*
 * Contract for clearing cookies, reporting success or failure as a boolean.
 */
package com.valmevio.utilimpl.lib.services;

public interface ICookieClear {
    /**
     * 清除cookie
     * @return 清除cookie后返回成功或者失败
     */
     boolean clearCookie();
}
