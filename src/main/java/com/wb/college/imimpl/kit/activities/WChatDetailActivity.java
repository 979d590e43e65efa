/*
 * A chat detail screen that adds calling and media actions to the base chat activity. In non-group
 * chats, onCreate adds quick buttons for voice, video and album. setSendMoreItemResources builds
 * the labels of the "more" panel in moreItems, paired with their icons. onMoreItemClick maps a
 * clicked label back to an action type and dispatches it. Every call path first refuses while an
 * audio/video chat is running, then builds a WRTC call command from chatVV's participants and
 * starts it. The clipboard listener registered while the panel is built is removed in onDestroy.
 */
package com.wb.college.imimpl.kit.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.android.gmacs.logic.CommandLogic;
import com.android.gmacs.utils.ToastUtil;
import com.android.gmacs.utils.UIKitEnvi;
import com.common.gmacs.core.Gmacs;
import com.common.gmacs.msg.data.ImQuoteContent;
import com.common.gmacs.utils.GLog;
import com.wb.college.imimpl.R;
import com.wb.college.permissionimpl.lib.handler.CollegePermission;
import com.wb.college.permissionimpl.lib.interfaces.GrantPermissionCallBack;
import com.dortefen.android.wrtckit.command.WRTCCallCommand;

import java.util.ArrayList;
import java.util.List;

public class WChatDetailActivity extends WChatDetailBaseActivity implements ClipboardManager.OnPrimaryClipChangedListener {
    /**
     * Log tag for this subclass, used when a "more" item position is out of range.
     */
    public final static String TAG2 = WChatDetailActivity.class.getSimpleName();

    /**
     * Labels of the "more" panel in display order. onMoreItemClick indexes into this list by
     * position, so it must stay in step with the icon list handed to sendMsgLayout.
     */
    public List<String> moreItems = new ArrayList<>();

    private void onVoiceClick(View view) {
        startVoiceCall();
    }

    private void onVideoClick(View view) {
        startVideoCall();
    }

    private void onAlbumClick(View view) {
        openAlbum();
    }

    /**
     * The quick-function row is only shown and filled when the talk type is not group; group chats
     * leave it untouched.
     */
    public final void setupQuickFuncs() {
        if (chatVV.getTalkType() != Gmacs.TalkType.TALKTYPE_GROUP.getValue()) {
            sendMsgLayout.setQuickFuncViewVisible(true);
            sendMsgLayout.addFuncToQuickFuncView("语音", v->onVoiceClick(v));
            sendMsgLayout.addFuncToQuickFuncView("视频", v->onVideoClick(v));
            sendMsgLayout.addFuncToQuickFuncView("打开相册", v->onAlbumClick(v));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupQuickFuncs();
    }

    @Override
    public void onDestroy() {

        // Unregisters the clipboard listener that setSendMoreItemResources adds for non-group
        // chats, before the base teardown runs.
        ClipboardManager cm = (ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
        cm.removePrimaryClipChangedListener(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSendTextMsg(String textMsg, String resultType, ImQuoteContent imQuoteContent) {
        super.onSendTextMsg(textMsg, resultType, imQuoteContent);
    }

    @Override
    public void onMoreItemClick(int position) {
        // Positions outside moreItems are logged and ignored. For example, position 4 when the
        // panel has four items (indexes 0 to 3) is rejected here.
        if (position < 0 || position >= moreItems.size()) {
            GLog.e(TAG2, "click error index " + position);
            return;
        }
        String textStr = moreItems.get(position);
        // Maps the label to an action type. The value -1 marks an unknown label and falls through
        // to the default branch below, doing nothing. Both camera labels map to 1, so either
        // choice made in setSendMoreItemResources opens the camera.
        int type = -1;
        switch (textStr) {
            case "相册":
                type = 0;
                break;
            case "拍摄":
            case "拍照":
                type = 1;
                break;
            case "位置":
                type = 3;
                break;
            case "联系方式":
                type = 4;
                break;
            case "视频聊天":
                type = 5;
                break;
            case "语音聊天":
                type = 6;
                break;
            case "微聊电话":
                type = 8;
                break;
            case "免费电话":
                type = 7;
                break;
            default:
                break;
        }

        // Types 7 and 8 build and start a call directly, with no permission request. Types 5 and 6
        // go through startVideoCall and startVoiceCall, which ask for permissions first. Types 3
        // and 4 have no branch here.
        switch (type) {
            case 7:
                if (CommandLogic.isChatting()) {
                    ToastUtil.showToast("正在进行音视频聊天，无法使用免费电话功能。");
                } else {
                    // The free call uses the "freecall" command type. Avatar and display name fall
                    // back to empty strings when the other user's info is null.
                    WRTCCallCommand startCallCommand = WRTCCallCommand.getInitiatorCallCommand("freecall", chatVV.getSelfId(), chatVV.getSelfSource(), chatVV.getOtherId(), chatVV.getOtherSource(),
                            chatVV.getOtherUserInfo() != null ? chatVV.getOtherUserInfo().getAvatar() : "",
                            chatVV.getOtherUserInfo() != null ? chatVV.getOtherUserInfo().getNameToShow() : "",
                            getWRTCExtend());
                    // Every call is started with the IM client's token and device id and the
                    // application context.
                    CommandLogic.startCall(chatVV.getWChatClient().getIMToken(), chatVV.getWChatClient().getDeviceId(), UIKitEnvi.appContext, startCallCommand);
                }
                break;
            case 8:
                if (CommandLogic.isChatting()) {
                    ToastUtil.showToast("正在进行音视频聊天，无法使用微聊电话功能。");
                } else {
                    // This path builds a mixed-audio call command with the same participant fields
                    // and the same empty-string fallbacks as the free call.
                    WRTCCallCommand startCallCommand = WRTCCallCommand.getInitiatorMixedAudioCallCommand(chatVV.getSelfId(), chatVV.getSelfSource(), chatVV.getOtherId(), chatVV.getOtherSource(),
                            chatVV.getOtherUserInfo() != null ? chatVV.getOtherUserInfo().getAvatar() : "",
                            chatVV.getOtherUserInfo() != null ? chatVV.getOtherUserInfo().getNameToShow() : "",
                            getWRTCExtend());
                    CommandLogic.startCall(chatVV.getWChatClient().getIMToken(), chatVV.getWChatClient().getDeviceId(), UIKitEnvi.appContext, startCallCommand);
                }
                break;
            case 0:
                // The album entry opens the image picker inside the input layout.
                sendMsgLayout.showMiniImg();
                break;
            case 1:
            case 2:
                // The camera entry delegates to the base activity's camera request.
                requestOpenCamera();
                break;
            case 6:
                startVoiceCall();
                break;
            case 5:
                startVideoCall();
                break;
            default:
        }

    }

    @Override
    public void setSendMoreItemResources(String wrId) {
        // Picks the camera label: a wrId containing "video" gives "拍照", and any other value,
        // including null, gives "拍摄". Both labels map to the same camera action.
        boolean showRecall = wrId != null && wrId.contains("video");

        // Rebuilds the labels from scratch, so repeated calls do not duplicate entries. Each icon
        // is added together with its label, so the two lists share indexes.
        moreItems.clear();
        ArrayList<Integer> moreItemIds = new ArrayList<>();
        moreItemIds.add(R.drawable.wchat_ic_send_image);
        moreItems.add("相册");

        moreItemIds.add(R.drawable.wchat_ic_send_camera);
        moreItems.add(showRecall ? "拍照" : "拍摄");

        // Non-group chats register the clipboard listener. They also get video-chat and voice-chat
        // entries unless the other id is "wjzs10000" or the talk is anonymous. A normal one-to-one
        // chat ends with four items (album, camera, video chat, voice chat); a group chat ends
        // with two.
        if (chatVV.getTalkType() != Gmacs.TalkType.TALKTYPE_GROUP.getValue()) {
            ClipboardManager cm = (ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
            cm.addPrimaryClipChangedListener(this);
            if (!TextUtils.equals("wjzs10000", chatVV.getOtherId())) {
                if (!chatVV.isAnonymousTalk()) {
                    moreItemIds.add(R.drawable.wchat_ic_send_video);
                    moreItems.add("视频聊天");
                    moreItemIds.add(R.drawable.wchat_ic_send_audio);
                    moreItems.add("语音聊天");
                    sendMsgLayout.setSendMoreItemResources(moreItemIds, moreItems);
                    // The early return only skips the identical hand-off below; both paths pass
                    // the same two lists to sendMsgLayout.
                    return;
                }
            }
        }

        sendMsgLayout.setSendMoreItemResources(moreItemIds, moreItems);
    }

    @Override
    public void onPrimaryClipChanged() {
        ClipboardManager cm = (ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
        //粘贴板改变的内容
        ClipData data = cm.getPrimaryClip();
    }

    /**
     * Refuses while a call is running. Otherwise it requests the microphone permission and only
     * builds the "audio" command when the permission is granted. For the shop customer-service
     * role, the shop id and source from getShopParams are passed; otherwise an empty string and -1
     * are passed.
     */
    public final void startVoiceCall() {
        if (CommandLogic.isChatting()) {
            ToastUtil.showToast("正在进行音视频聊天，无法使用语音聊天功能。");
        } else {
            CollegePermission.getInstance().requestPermissions(this, new String[]{"MICAROPHONE"}, new GrantPermissionCallBack() {
                @Override
                public void grand() {
                    WRTCCallCommand startCallCommand = WRTCCallCommand.getInitiatorCallCommand("audio", chatVV.getSelfId(), chatVV.getSelfSource(), chatVV.getOtherId(), chatVV.getOtherSource(),
                            chatVV.getRole() == Gmacs.RoleType.SHOP_KF_ROLE.getRoleType() ? chatVV.getShopParams().getShopId() : "",
                            chatVV.getRole() == Gmacs.RoleType.SHOP_KF_ROLE.getRoleType() ? chatVV.getShopParams().getShopSource() : -1,
                            chatVV.getOtherUserInfo() != null ? chatVV.getOtherUserInfo().getAvatar() : "",
                            chatVV.getOtherUserInfo() != null ? chatVV.getOtherUserInfo().getNameToShow() : "",
                            getWRTCExtend());
                    CommandLogic.startCall(chatVV.getWChatClient().getIMToken(), chatVV.getWChatClient().getDeviceId(), UIKitEnvi.appContext, startCallCommand);
                }
            });

        }
    }

    /**
     * Follows the same flow as startVoiceCall, but requests both microphone and camera and sends a
     * "video" command type.
     */
    public final void startVideoCall() {
        if (CommandLogic.isChatting()) {
            ToastUtil.showToast("正在进行音视频聊天，无法使用视频聊天功能。");
        } else {
            CollegePermission.getInstance().requestPermissions(this, new String[]{"MICAROPHONE", "CAMERA"}, new GrantPermissionCallBack() {
                @Override
                public void grand() {
                    WRTCCallCommand startCallCommand = WRTCCallCommand.getInitiatorCallCommand("video", chatVV.getSelfId(), chatVV.getSelfSource(), chatVV.getOtherId(), chatVV.getOtherSource(),
                            chatVV.getRole() == Gmacs.RoleType.SHOP_KF_ROLE.getRoleType() ? chatVV.getShopParams().getShopId() : "",
                            chatVV.getRole() == Gmacs.RoleType.SHOP_KF_ROLE.getRoleType() ? chatVV.getShopParams().getShopSource() : -1,
                            chatVV.getOtherUserInfo() != null ? chatVV.getOtherUserInfo().getAvatar() : "",
                            chatVV.getOtherUserInfo() != null ? chatVV.getOtherUserInfo().getNameToShow() : "",
                            getWRTCExtend());
                    CommandLogic.startCall(chatVV.getWChatClient().getIMToken(), chatVV.getWChatClient().getDeviceId(), UIKitEnvi.appContext, startCallCommand);
                }
            });

        }
    }
}
