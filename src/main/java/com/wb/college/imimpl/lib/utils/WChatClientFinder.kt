/*
 * Picks the WChatClient that represents the local side of a call. A command contributes its cached
 * name and source when cachedFlag is set, and its sender fields otherwise. Call info contributes
 * sender fields when this side is the initiator, and receiver fields otherwise. Both overloads
 * feed one scan over all clients.
 */
package com.wb.college.imimpl.lib.utils

import com.common.gmacs.core.WChatClient
import com.dortefen.android.wrtckit.command.WRTCEventCommand
import com.dortefen.android.wrtckit.model.WRTCCallInfo

class WChatClientFinder {
    fun findClient(command: WRTCEventCommand): WChatClient {
        val clientId = if (command.cachedFlag) command.cachedName else command.fromId
        val clientSource = if (command.cachedFlag) command.cachedSource else command.fromSource
        return findClient(clientId, clientSource)
    }

    fun findClient(info: WRTCCallInfo): WChatClient {
        val clientId = if (info.isInitiator) info.senderId else info.receiverId
        val clientSource = if (info.isInitiator) info.senderSource else info.receiverSource
        return findClient(clientId, clientSource)
    }

    /**
     * The first client in getClients order that is logged in and matches both id and source wins.
     */
    fun findClient(selfId: String, selfSource: Int): WChatClient {
        for (client in WChatClient.getClients()) {
            if (client.isLoggedIn && client.userId == selfId && client.source == selfSource) {
                return client
            }
        }
        // Fall back to the first client when no logged-in one matches
        return WChatClient.at(0)
    }
}
