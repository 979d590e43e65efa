/*
 * Contract for binding or clearing the push user ID, with an optional source, and the alias.
 */
package com.valmevio.pushimpl.lib.services;

public interface IPushInfoRegister {

    void bindUser(String userID);

    void bindUser(String userID, String source);

    void unBindUser();

    void unBindUser(String source);

    void bindAlias(String alias);

    void unBindAlias();
}
