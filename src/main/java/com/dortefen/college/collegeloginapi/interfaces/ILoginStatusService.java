/*
 * Routable provider that reports whether a user is logged in.
 */
package com.dortefen.college.collegeloginapi.interfaces;

import com.dortefen.mobile.middle.mis.base.route.IProvider;

public interface ILoginStatusService extends IProvider {
    boolean isLogin();
}
