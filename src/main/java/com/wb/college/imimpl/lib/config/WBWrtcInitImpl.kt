/*
 * Sets up the WRTC call kit to work through the IM clients. init picks a server URL from the IM
 * server environment, passes in the app id and client type from IMSdkConfigInfo, and registers a
 * listener, an image loader and a user-info provider. The listener and the provider share one
 * WChatClientFinder, so each call event and each name lookup goes to the IM client found for the
 * account it names. The kit's call records, commands and state updates become calls on that
 * client's message, command and recent-talk managers. None of these hooks is set until init runs.
 */
package com.wb.college.imimpl.lib.config

import android.text.TextUtils

import com.common.gmacs.core.CommandManager
import com.common.gmacs.core.ContactsManager
import com.common.gmacs.core.Gmacs
import com.common.gmacs.core.MessageManager
import com.common.gmacs.core.WChatClient
import com.common.gmacs.msg.data.IMCallMsg
import com.common.gmacs.parse.command.EventCommand
import com.common.gmacs.parse.contact.ShopParams
import com.common.gmacs.parse.contact.UserInfo
import com.common.gmacs.parse.message.Message
import com.common.gmacs.parse.pair.TalkOtherPair
import com.android.gmacs.downloader.oneshot.RequestManager
import com.android.gmacs.downloader.oneshot.VolleyError
import com.android.gmacs.downloader.oneshot.image.ImageLoader
import com.wb.college.imimpl.lib.interfaces.IWrtcInit
import com.wb.college.imimpl.lib.utils.WChatClientFinder
import com.dortefen.android.wrtckit.api.ImageLoaderProvider
import com.dortefen.android.wrtckit.api.UserInfoRequestProvider
import com.dortefen.android.wrtckit.api.WRTCListener
import com.dortefen.android.wrtckit.command.WRTCEventCommand
import com.dortefen.android.wrtckit.controller.WRTCManager
import com.dortefen.android.wrtckit.model.WRTCCallInfo

class WBWrtcInitImpl : IWrtcInit {

    /**
     * Only imAppId and imClientType are read from it, both in init.
     */
    private val sdkConfigInfo: IMSdkConfigInfo = IMSdkConfigInfo()
    /**
     * This one instance is given to WChatWRTCListener in init and is also used by the user-info
     * provider, so both resolve clients through the same finder.
     */
    private var wChatClientFinder: WChatClientFinder = WChatClientFinder()

    override fun init() {
        // Environment values 1, 2 and 4 each select their own staging or production server URL.
        // Any other value, including 0, falls back to the last URL.
        WRTCManager.getInstance().setWRTCServeURL(
            when (WChatClient.getServerEnvi()) {
                1 -> "http://roomserverrd.staging.example"
                2 -> "http://videochat.staging.example"
                4 -> "https://videochat.example"
                else -> "https://chatonline.example"
            }
        );
        WRTCManager.getInstance().setAppId(sdkConfigInfo.imAppId);
        WRTCManager.getInstance().setClientType(sdkConfigInfo.imClientType);
        WRTCManager.getInstance().setLoggingListener();


        WRTCManager.getInstance().setWRTCListener(WChatWRTCListener(wChatClientFinder))

        //设置图片加载（求String url，callback）
        WRTCManager.getInstance().setImageLoaderProvider(object : ImageLoaderProvider {
            // Adapts the kit's image request to the downloader's ImageLoader. A failure calls
            // listener.onError, and a result passes the container's bitmap together with the
            // isImmediate flag. With a null listener the load still runs, but its result is
            // dropped.
            override fun loadImage(url: String, listener: ImageLoaderProvider.ImageListener?) {
                RequestManager.getInstance().getImageLoader()
                    .get(url, object : ImageLoader.ImageListener {
                        override fun onErrorResponse(error: VolleyError) {
                            if (listener != null) {
                                listener.onError()
                            }
                        }

                        override fun onResponse(
                            response: ImageLoader.ImageContainer,
                            isImmediate: Boolean
                        ) {
                            if (listener != null) {
                                listener.onResponse(response.bitmap, isImmediate)
                            }
                        }
                    })
            }
        })

        //getUserInfoCb的结果（字符串）
        WRTCManager.getInstance().setUserInfoRequestProvider(object : UserInfoRequestProvider {
            override fun requestUserInfoAsync(
                selfId: String,
                selfSource: Int,
                userId: String,
                userSource: Int,
                shopId: String?,
                shopSource: Int,
                cb: UserInfoRequestProvider.GetUserInfoCb?
            ) {
                // A non-empty shopId with shopSource 9999 takes the shop lookup, which wraps
                // userId, userSource and the shop in a TalkOtherPair. Any other case, such as a
                // null shopId or shopSource 0, looks the user up by id and source alone. Both
                // branches ask the client that findClient returns for selfId and selfSource.
                if (!TextUtils.isEmpty(shopId) && shopSource == 9999) {
                    val shopParams = ShopParams(shopId, shopSource)
                    val talkOtherPair = TalkOtherPair(userId, userSource, shopParams)
                    wChatClientFinder.findClient(selfId, selfSource).contactsManager.getShopUserInfoAsync(talkOtherPair,
                        object : ContactsManager.GetUserInfoCb {
                            override fun done(
                                errorCode: Int,
                                errorMessage: String,
                                info: UserInfo?
                            ) {
                                // The kit's callback gets nameToShow, or an empty string when no
                                // UserInfo came back. errorCode is never checked, so a failed
                                // lookup also yields an empty string. With a null cb the lookup
                                // still runs and the answer is dropped.
                                if (cb != null) {
                                    if (info != null) {
                                        cb.onGetUserInfo(info.nameToShow)
                                    } else {
                                        cb.onGetUserInfo("")
                                    }
                                }
                            }

                        })
                } else {
                    wChatClientFinder.findClient(selfId, selfSource).contactsManager.getUserInfoAsync(userId,
                        userSource,
                        object : ContactsManager.GetUserInfoCb {
                            override fun done(
                                errorCode: Int,
                                errorMessage: String,
                                info: UserInfo?
                            ) {
                                // Same result rule as the shop branch above.
                                if (cb != null) {
                                    if (info != null) {
                                        cb.onGetUserInfo(info.nameToShow)
                                    } else {
                                        cb.onGetUserInfo("")
                                    }
                                }
                            }

                        })
                }
            }
        })
    }



    /**
     * Carries WRTC events into the IM client that the finder returns for each event. Every method
     * here therefore relies on that lookup finding a client for the event's accounts.
     */
    class WChatWRTCListener(private var wChatClientFinder: WChatClientFinder) : WRTCListener {
        override fun insertLocalMessage(event: WRTCCallInfo) {
            val senderMessageUserInfo = Message.MessageUserInfo()
            senderMessageUserInfo.mUserId = event.senderId
            senderMessageUserInfo.mUserSource = event.senderSource

            val receiverMessageUserInfo = Message.MessageUserInfo()
            receiverMessageUserInfo.mUserId = event.receiverId
            receiverMessageUserInfo.mUserSource = event.receiverSource

            val callMsg = IMCallMsg()
            // 混合通话使用类型 4
            callMsg.callType = if (event.isMix) 4 else event.callType
            callMsg.durationInSeconds = event.duration
            callMsg.finalState = event.statusCode

            // Example: a received call with finalState 5 ends with both flags false. A received
            // call with finalState 3, or any call this side started, keeps both flags true.
            var needSave = true
            var needRecent = true
            // 本端发起的通话全部都需要展示
            if (!event.isInitiator) {
                // 不是发起者时，状态为 0、5、2 时既不保存也不展示
                when (callMsg.finalState) {
                    0, 5, 2 -> {
                        needSave = false
                        needRecent = false
                    }
                    else -> {
                    }
                }
            }
            // Captured by the insert callback below, so the talk is acknowledged as shown only
            // when the message was inserted as a recent talk.
            val needAckShow = needRecent
            // Inserts the call record as a normal-talk local message with empty text, using the
            // event's cmdId and createTime. The callback ignores its three arguments, so the ack
            // below follows whatever result the insert reports.
            wChatClientFinder.findClient(event).messageManager.insertLocalMessageAdvanced(
                Gmacs.TalkType.TALKTYPE_NORMAL.value,
                senderMessageUserInfo,
                receiverMessageUserInfo,
                "",
                callMsg,
                false,
                needSave,
                needRecent,
                event.cmdId,
                event.createTime,
                MessageManager.InsertLocalMessageCb { _, _, _ ->
                    if (needAckShow) {
                        // 确认对方会话的展示
                        val userId: String =
                            if (wChatClientFinder.findClient(event).userId == receiverMessageUserInfo.mUserId) {
                                senderMessageUserInfo.mUserId
                            } else {
                                receiverMessageUserInfo.mUserId
                            }
                        // The counterpart is whichever party is not the client. If the client's
                        // userId equals the receiver's, the sender's id is used, otherwise the
                        // receiver's; the source is chosen the same way, but by comparing sources
                        // separately. Example: client user A with source 2, receiving from B with
                        // source 2, acks B with source 2.
                        val clientSource = wChatClientFinder.findClient(event).source
                        val userSource: Int = if (clientSource == receiverMessageUserInfo.mUserSource) {
                            senderMessageUserInfo.mUserSource
                        } else {
                            receiverMessageUserInfo.mUserSource
                        }
                        wChatClientFinder.findClient(event).recentTalkManager.ackTalkShow(userId, userSource)
                    }
                })
        }

        /**
         * Starts the call through the command manager of the client found for the event. It passes
         * the receiver, shop, room, current call type and extend fields, and relays errorCode,
         * errorMessage and the third value unchanged to the kit's callback.
         */
        override fun sendCallCommand(event: WRTCCallInfo, callBack: WRTCListener.OnStartCallBack) {
            wChatClientFinder.findClient(event).commandManager.startCall(event.receiverId,
                event.receiverSource,
                event.shopId,
                event.shopSource,
                event.roomId,
                event.currentCallType,
                event.extend,
                CommandManager.OnStartCallCb { errorCode, errorMessage, s ->
                    callBack.onStartCall(errorCode, errorMessage, s)
                })
        }

        override fun sendEventCommand(event: WRTCEventCommand) {
            val eventCommand = EventCommand()
            // Copies fromId, fromSource, eventType and eventInfo as they are. Offline push is always off for these event
            // commands.
            eventCommand.userId = event.fromId
            eventCommand.userSource = event.fromSource
            eventCommand.needOfflinePush = false
            eventCommand.eventType = event.eventType
            eventCommand.eventInfo = event.eventInfo
            // Sent through the client that the finder returns for this event command.
            wChatClientFinder.findClient(event).commandManager.sendEventCommand(eventCommand)
        }

        /**
         * Reports the call state using statusOrErrorCode, not the statusCode that
         * insertLocalMessage uses. It also sends the duration, endDesc, both parties, the room and
         * the current call type.
         */
        override fun updateCallState(event: WRTCCallInfo) {
            wChatClientFinder.findClient(event).commandManager.updateCallState(event.senderId,
                event.senderSource,
                event.receiverId,
                event.receiverSource,
                event.roomId,
                event.duration,
                event.endDesc,
                event.statusOrErrorCode,
                event.currentCallType,
                event.extend)
        }
    }

}
