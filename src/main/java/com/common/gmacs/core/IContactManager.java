/*
 * Declares the merge of an anonymous contact into a named account, with the outcome reported
 * through CallInfoBack.
 */
package com.common.gmacs.core;

import com.common.gmacs.parse.contact.Contact;

/**
 * 店铺会话中的联系人操作。
 */
public interface IContactManager {

    /**
     * 匿名用户与实名账号合并：把与匿名用户的会话并到 onymousUserId/onymousUserSource 名下。
     */
    void fuseContact(Contact anonymousContact, String onymousUserId, int onymousUserSource, CallInfoBack callBack);

    /**
     * A one-method callback, so a lambda can implement it.
     */
    interface CallInfoBack {
        void onResult(int state, String message);
    }
}
