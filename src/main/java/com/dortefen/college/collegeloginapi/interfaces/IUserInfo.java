/*
 * Read-only accessors for a user's id, phone, name and avatar URL, and for whether phone, WX or QQ
 * is bound.
 */
package com.dortefen.college.collegeloginapi.interfaces;

import androidx.annotation.Keep;

@Keep
public interface IUserInfo {

    boolean checkIfPhoneBind();

    boolean checkIfWXBind();

    boolean checkIfQQBind();

    String getUserId();

    String getPhoneNum();

    String getUserName();

    String getUserHeadUrl();
}
