/*
 * Drives the ringing screen of a video call for both sides and chooses the role from the call
 * command in WRTCManager's current state. The caller gets cancel and switch-to-voice. The callee
 * gets refuse, accept and accept-as-voice; both accepts first pass through WRTCPermissionUtil and
 * go ahead here only when the permissions are already granted. Name and connection-status updates
 * may arrive before the views exist.
 */
package com.dortefen.android.wrtckit.view;

import android.Manifest;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dortefen.android.wrtckit.R;
import com.dortefen.android.wrtckit.controller.WRTCManager;
import com.dortefen.android.wrtckit.model.State;
import com.dortefen.android.wrtckit.util.ToastUtil;
import com.dortefen.android.wrtckit.util.WRTCPermissionUtil;

/**
 * 视频通话（呼叫/邀请页），本地预览在 Activity 的视频层上。
 * 主叫：取消、转语音。被叫：拒绝、接听（请求码 3）、转语音接听（请求码 4）。
 */
public class VideoInviteFragment extends BaseFragment {
    private TextView nameText;
    private TextView actionText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wrtc_fragment_video_invite, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    @Override
    public void updateAudioMode(int mode) {

    }

    @Override
    public void setConnectionStatus(String connectionStatus) {
        // The status is kept even with no view, so initViews can replay it; an empty status hides
        // the banner.
        this.connectionStatus = connectionStatus;
        if (null != networkStatusView) {
            if (!TextUtils.isEmpty(connectionStatus)) {
                networkStatusView.setVisibility(View.VISIBLE);
                networkStatusView.setBackgroundResource(R.drawable.wrtc_bg_connection_status);
                networkStatusView.setText(connectionStatus);
            } else {
                networkStatusView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void updateOtherName(String otherName) {
        // A name that arrives before initViews is dropped; initViews then sets the name from
        // callCommand.
        if (nameText != null) {
            nameText.setText(otherName);
        }
    }

    private void initViews() {
        View root = getView();
        nameText = (TextView) root.findViewById(R.id.tv_video_invite_name);
        actionText = (TextView) root.findViewById(R.id.tv_video_action);
        Button refuseButton = (Button) root.findViewById(R.id.btn_refuse);
        Button acceptButton = (Button) root.findViewById(R.id.btn_accept);
        Button toAudioButton = (Button) root.findViewById(R.id.btn_to_audio);

        networkStatusView = (TextView) root.findViewById(R.id.invite_status);
        setConnectionStatus(connectionStatus);

        State currentState = WRTCManager.getInstance().getCurrentState();
        if (null != currentState) {
            callCommand = currentState.callCommand;
        }
        // A missing call command counts as the caller side, so with no state the cancel layout
        // shows and the name stays as in the layout.
        final boolean isInitiator = callCommand == null || callCommand.isInitiator;
        if (callCommand != null) {
            // The caller sees the callee's name (getToName), and the callee sees the sender's
            // name.
            nameText.setText(isInitiator ? callCommand.getToName() : callCommand.getSenderName());
        }

        refuseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel (caller) and refuse (callee) both end the call through finishCall.
                WRTCManager.getInstance().finishCall();
            }
        });

        if (isInitiator) {
            refuseButton.setText(R.string.inviting_cancel);
            actionText.setText(R.string.waiting_for_accepting);
            // The caller cannot accept, so that button is hidden; the caller's to-audio button
            // switches the outgoing call to voice by turning video off.
            acceptButton.setVisibility(View.GONE);
            toAudioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WRTCManager.getInstance().onVideoEnabled(false);
                }
            });
        } else {
            refuseButton.setText(R.string.invited_refuse);
            actionText.setText(R.string.wrtc_video_chat_invited);
            acceptButton.setVisibility(View.VISIBLE);
            acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Accepting video needs both the microphone and the camera. With both granted,
                    // or below API 23, the callback runs at once with true. Otherwise the system
                    // prompt appears, this callback is not called, and the result arrives in the
                    // activity's onRequestPermissionsResult with code 3.
                    WRTCPermissionUtil.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
                            3, new WRTCPermissionUtil.PermissionCallBack() {
                                @Override
                                public void onCheckedPermission(boolean success) {
                                    if (success) {
                                        actionText.setText(R.string.call_connecting);
                                        WRTCManager.getInstance().accept();
                                    } else {
                                        WRTCManager.getInstance().finishCall();
                                        ToastUtil.showToast(R.string.toast_chat_no_permission);
                                    }
                                }
                            });
                }
            });
            toAudioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Accepting as voice asks only for the microphone, so a missing camera
                    // permission does not block it; an incomplete grant is handled in the activity
                    // under code 4.
                    WRTCPermissionUtil.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.RECORD_AUDIO},
                            4, new WRTCPermissionUtil.PermissionCallBack() {
                                @Override
                                public void onCheckedPermission(boolean success) {
                                    if (success) {
                                        actionText.setText(R.string.call_connecting);
                                        WRTCManager.getInstance().audioAccept();
                                    } else {
                                        WRTCManager.getInstance().finishCall();
                                        ToastUtil.showToast(R.string.toast_chat_no_permission);
                                    }
                                }
                            });
                }
            });
        }
    }
}
