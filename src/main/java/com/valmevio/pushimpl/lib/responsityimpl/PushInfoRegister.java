/*
 * Adapts IPushInfoRegister onto the Push singleton, passing each user and alias binding straight
 * to Push.getInstance().
 */
package com.valmevio.pushimpl.lib.responsityimpl;

import com.valmevio.pushimpl.lib.services.IPushInfoRegister;
import com.dortefen.wbpush.Push;

public class PushInfoRegister implements IPushInfoRegister {

    @Override
    public void bindUser(String userID) {
        Push.getInstance().bindUser(userID);
    }

    @Override
    public void bindUser(String userID, String source) {
        Push.getInstance().bindUser(userID, source);
    }

    @Override
    public void unBindUser() {
        // Unbinding is done by binding the empty string, so Push receives "" as the user ID.
        Push.getInstance().bindUser("");
    }

    @Override
    public void unBindUser(String source) {
        Push.getInstance().bindUser("", source);
    }

    @Override
    public void bindAlias(String alias) {
        Push.getInstance().bindAlias(alias);
    }

    @Override
    public void unBindAlias() {
        // Clears the alias the same way, by binding an empty alias.
        Push.getInstance().bindAlias("");
    }
}
