/*
 * Process-wide singleton holding at most one pending PushSendBean. Setting a new message replaces
 * any earlier one, and the holder class creates the instance on the first getInstance call.
 */
package com.valmevio.pushimpl.kit.utils;

import com.valmevio.pushimpl.lib.model.PushSendBean;

public class PushManager {

    /**
     * Null means no push is waiting to be replayed.
     */
    private PushSendBean pushMessage = null;

    public PushSendBean getPushMessage() {
        return pushMessage;
    }

    public void setPushMessage(PushSendBean pushMessage) {
        this.pushMessage = pushMessage;
    }

    private PushManager() {
    }

    private static class PushHolder {
        private static PushManager instance = new PushManager();
    }

    public static PushManager getInstance() {
        return PushHolder.instance;
    }
}
