package com.valmevio.pushimpl.lib.messageintercept

import com.dortefen.wbpush.Push

/**
 * Never consumes a message; it is always passed on.
 */
class ServicePushMsgHandler : AbsMsgHandler() {
    /**
     * Passing every message on lets handlers linked after it still run.
     */
    override fun process(pushMessage: Push.PushMessage): Boolean {
        return false
    }
}
