package com.valmevio.pushimpl.lib.messageintercept

import com.dortefen.wbpush.Push

/**
 * Base node of the push message handler chain.
 */
abstract class AbsMsgHandler {
    protected var next: AbsMsgHandler? = null

    /**
     * Returning true consumes the message; false lets doHandle offer it to the next linked
     * handler.
     */
    abstract fun process(pushMessage: Push.PushMessage): Boolean

    fun doHandle(pushMessage: Push.PushMessage) {
        if (!process(pushMessage)) {
            next?.doHandle(pushMessage)
        }
    }

    /**
     * Links the next handler in the chain (module visibility)
     */
    internal fun chain(next: AbsMsgHandler?) {
        this.next = next
    }
}
