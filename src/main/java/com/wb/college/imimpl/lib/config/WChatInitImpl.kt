/*
 * Sets up the IM SDK and then configures each client it created. initSdk prepares the UI kit,
 * emoji parsing and faces, builds one SDKOptions from ConfigStorage's IM settings, and calls
 * WChatClient.initClients. config walks the list from WChatClient.getClients() and, for each
 * client, sets abilities and talk strategy and attaches a connection listener and a command
 * listener; it then registers media codec generators and the video compress proxy. config only
 * touches clients that getClients returns, so when there are none, only the codec and config steps
 * run.
 */
package com.wb.college.imimpl.lib.config

import android.app.Application
import android.content.Context
import android.text.TextUtils
import com.android.gmacs.conversation.business.TalkStrategy
import com.android.gmacs.emoji.EmojiConversionUtil
import com.android.gmacs.emoji.EmojiManager
import com.android.gmacs.emoji.FaceManager
import com.android.gmacs.logic.CommandLogic
import com.android.gmacs.utils.GmacsConfig
import com.android.gmacs.utils.ToastUtil
import com.android.gmacs.utils.UIKitEnvi
import com.android.gmacs.utils.VideoTransCodingCompressUtil
import com.common.gmacs.core.ClientManager
import com.common.gmacs.core.CommandManager
import com.common.gmacs.core.MediaToolManager
import com.common.gmacs.core.SDKOptions
import com.common.gmacs.core.WChatClient
import com.common.gmacs.parse.command.Command
import com.common.gmacs.parse.command.EventCommand
import com.wb.college.imimpl.lib.interfaces.IIMTokenStorage
import com.wb.college.imimpl.lib.model.CollegeIMInfo
import com.wb.college.imimpl.lib.repositoryImpl.WChatIMTokenStorage
import com.valmevio.cofigkit.kit.ConfigStorage
import com.zenvelor.action.ActionGeneratorRegister
import com.zenvelor.codec.FFMpegCodecGeneratorRegister
import com.zenvelor.editor.EditorCodecManager
import com.zenvelor.mediarecorder.SimpleRecorderGeneratorRegister
import com.zenvelor.timeline.TimelineGeneratorRegister
import com.dortefen.wchat.logic.talk.vm.TalkVM

class WChatInitImpl: AbsIMClientImpl() {
    /**
     * Counts token-invalid relogins and is shared by every client's listener, so failures on one
     * client use up the budget for all of them.
     */
    private var reconnectCount = 0
    private var wChatIMLogin = WChatIMLogin()
    private val tokenStorage: IIMTokenStorage<CollegeIMInfo> = WChatIMTokenStorage()
    override fun config(context: Context) {
        val wChatClients = WChatClient.getClients()
        if (wChatClients != null && 0 != wChatClients.size) {
            val count = wChatClients.size
            for (i in 0 until count) {
                val client = wChatClients[i]
                val clientManager = client.clientManager
                clientManager.extendAbility = 0x100000002L
                client.clientManager.smartId = ""
                val talkVM = TalkVM.getTalkVM(client, TalkStrategy.systemTalkTypes)
                talkVM.setTalkExtendStrategy(TalkStrategy.talkExtendStrategy)

                //监听连接状态
                client.clientManager.regConnectListener(object : ClientManager.ConnectListener {
                    override fun connectionTokenInvalid(errorMsg: String) {
                        // The count starts at 0 and rises once per relogin, so calls run while it
                        // is 0 through 5; after six relogins it is 6 and later calls return until
                        // a reset.
                        if (reconnectCount > 5) { //不持续要求重连
                            return
                        }
                        reconnectCount++
                        //token失效，重新请求token 再次登录
                        tokenStorage.clearIMToken()
                        wChatIMLogin.loginIM(false)

                    }

                    override fun connectStatusChanged(status: Int) {
                        //状态为3且已登录时重置重试次数
                        if (3 == status) {
                            // Reads the global ClientManager instance, not this client's own
                            // manager, so the reset follows the global login state.
                            if (ClientManager.getInstance().isLoggedIn) {
                                reconnectCount = 0
                            }

                        }
                    }
                })


                val commandManager = client.commandManager
                commandManager.registerOnReceivedCommandListener(object : CommandManager.OnReceivedCommandListener {
                    override fun onReceivedJSONString(jsonString: String?) {
                        // Raw JSON commands go to CommandLogic together with the client they
                        // arrived on.
                        CommandLogic.getInstance().dealCommand(client, jsonString)
                    }

                    override fun onReceivedCommand(command: Command) {
                        if (command is EventCommand) {
                            val event: EventCommand = command
                            // TextUtils.equals tolerates a null eventType; every other command and
                            // event type is ignored here.
                            if (TextUtils.equals("BEINPUTTING", event.eventType)) {
                                ToastUtil.showToast("对方正在输入")
                            }
                        }
                    }


                })
            }
        }
        //注册转码库
        FFMpegCodecGeneratorRegister.register()
        ActionGeneratorRegister.register()
        SimpleRecorderGeneratorRegister.register()
        EditorCodecManager.register()
        // FFMPEG is selected as the current codec type after the register calls above.
        EditorCodecManager.setCurrentCodecType(EditorCodecManager.CodecType.FFMPEG)
        TimelineGeneratorRegister.register()
        // Video compression in MediaToolManager is routed through a transcoding util built from
        // this context.
        MediaToolManager.setVideoCompressProxy(VideoTransCodingCompressUtil(context))
        // Written as true on every config call, whatever the real connection state is.
        GmacsConfig.ClientConfig.setParam("login_status", true)//启动应用默认已经登陆
    }

    /**
     * Creates one client, since only one SDKOptions entry is added.
     */
    override fun initSdk(context: Context) {
        UIKitEnvi.initialize(context)
        EmojiManager.getInstance().setEmojiPaser(EmojiConversionUtil(context))
        // The context must be an Application; any other Context makes this cast throw
        // ClassCastException.
        FaceManager.getInstance().initFace(context as Application)
        val sdkOptions = ArrayList<SDKOptions>()
        val option = SDKOptions(ConfigStorage.getInstance().configIMSdk.appID)
        // The server environment is set before initClients runs.
        WChatClient.setServerEnvi(ConfigStorage.getInstance().configIMSdk.env.value)
        // Console logging is enabled whatever the build type.
        option.setConsoleLogEnable(true) //debug log
        option.clientType = ConfigStorage.getInstance().configIMSdk.clientType
        sdkOptions.add(option)
        WChatClient.initClients(context, sdkOptions)

    }
}
