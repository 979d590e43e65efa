/*
 * Builds a singly linked handler chain in insertion order; handle passes a message along from the
 * head until some handler's process returns true.
 */
package com.valmevio.pushimpl.lib.messageintercept

import com.dortefen.wbpush.Push

class PushMsgHandlerChain {
    private var head: AbsMsgHandler? = null
    private var tail: AbsMsgHandler? = null

    /**
     * 先进先执行
     */
    fun addMsgHandler(handler: AbsMsgHandler) {
        // Clears any old link, so the new tail ends the chain.
        handler.chain(null)
        if (head == null) {
            head = handler
            tail = handler
            return
        }
        tail?.chain(handler)
        tail = handler
    }

    fun handle(pushMessage: Push.PushMessage) {
        head?.doHandle(pushMessage)
    }
}
