/*
 * Route path strings; LoginActivity registers under mainPagePath.
 */
package com.dortefen.college.collegeloginapi.path;

public class LoginActivityPath {
    public static final String mainPagePath = "/login/mainpage";

    public static final String loginServicePath = "/college/loginService";

}
