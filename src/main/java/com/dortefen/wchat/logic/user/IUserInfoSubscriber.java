/*
 * Single-method listener; for a group, the UserInfo passed may be a Group.
 */
package com.dortefen.wchat.logic.user;

import com.common.gmacs.parse.contact.UserInfo;

/**
 * 订阅某个用户（或群）的资料变化。
 */
public interface IUserInfoSubscriber {

    void onUserInfoChanged(UserInfo info);
}
