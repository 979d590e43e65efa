/*
 * Drives the connected video call screen: it binds the time, network status and control buttons,
 * copies the call command and mic state from WRTCManager's current state, and sends each button
 * press to WRTCManager. Traffic is measured through NetworkUsageUtil from view creation to
 * onDestroy. Timer and connection-status updates take effect only once the views are bound; the
 * status is also stored, so it can be replayed.
 */
package com.dortefen.android.wrtckit.view;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortefen.android.wrtckit.R;
import com.dortefen.android.wrtckit.controller.WRTCManager;
import com.dortefen.android.wrtckit.model.State;
import com.dortefen.android.wrtckit.util.NetworkUsageUtil;

/**
 * 视频通话（连接成功）：计时、切换摄像头、静音、转语音、挂断、最小化。视频画面在 Activity 的视频层上。
 */
public class VideoConnectedFragment extends BaseFragment {
    /**
     * True while the local and remote streams are swapped (the own camera full screen). Static,
     * so it outlives the screen: the floating window and a recreated screen read it.
     */
    public static boolean connected = false;

    private TextView timeText;
    private Button muteButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // NetworkUsageUtil keeps one span, so each inflation restarts the baseline, and onDestroy
        // logs the traffic since the latest inflation.
        NetworkUsageUtil.start("VideoCall");
        return inflater.inflate(R.layout.wrtc_fragment_video_connected, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onCreateView, so getView already returns the inflated layout.
        initViews();
    }

    @Override
    public void onDestroy() {
        NetworkUsageUtil.stop();
        super.onDestroy();
    }

    @Override
    public void chatTimeCounting(String timeStr) {
        // Ticks that arrive before initViews are dropped; the next tick fills in the text.
        if (timeText != null) {
            timeText.setText(timeStr);
        }
    }

    @Override
    public void updateAudioMode(int mode) {

    }

    @Override
    public void setConnectionStatus(String connectionStatus) {
        // The status is stored before the view check, so a status set while no view exists is
        // replayed by initViews; an empty or null status hides the banner.
        this.connectionStatus = connectionStatus;
        if (networkStatusView != null) {
            if (!TextUtils.isEmpty(connectionStatus)) {
                networkStatusView.setVisibility(View.VISIBLE);
                networkStatusView.setText(connectionStatus);
            } else {
                networkStatusView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void updateOtherName(String otherName) {

    }

    private void initViews() {
        View root = getView();
        timeText = (TextView) root.findViewById(R.id.time);
        networkStatusView = (TextView) root.findViewById(R.id.network_status);
        setConnectionStatus(connectionStatus);
        muteButton = (Button) root.findViewById(R.id.mute);
        Button switchCameraButton = (Button) root.findViewById(R.id.switch_camera);
        Button toAudioButton = (Button) root.findViewById(R.id.to_audio);
        Button disconnectButton = (Button) root.findViewById(R.id.disconnect);
        ImageView minimize = (ImageView) root.findViewById(R.id.minimize);

        // With no current state, callCommand keeps its inherited value, and the mute button keeps
        // the layout's look until the first toggle.
        State currentState = WRTCManager.getInstance().getCurrentState();
        if (currentState != null) {
            callCommand = currentState.callCommand;
            updateMuteIcon(currentState.isMicMute);
        }

        switchCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WRTCManager.getInstance().switchCamera();
            }
        });
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag returned by onToggleMicMute becomes the shown mute state.
                updateMuteIcon(WRTCManager.getInstance().onToggleMicMute());
            }
        });
        toAudioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WRTCManager.getInstance().onVideoEnabled(false);
            }
        });
        disconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WRTCManager.getInstance().finishCall();
            }
        });
        minimize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WRTCManager.getInstance().switchUI();
            }
        });
    }

    /**
     * setCompoundDrawables draws with the drawable's existing bounds, so they are set to the
     * minimum size first; a freshly loaded drawable has empty bounds. The padding of 42 is in
     * pixels, not dp, and setSelected lets selector backgrounds follow the mute state.
     */
    private void updateMuteIcon(boolean mute) {
        Drawable topDrawable = getResources().getDrawable(mute ? R.drawable.wrtc_ic_mute_selected : R.drawable.wrtc_ic_mute_normal);
        topDrawable.setBounds(0, 0, topDrawable.getMinimumWidth(), topDrawable.getMinimumHeight());
        muteButton.setCompoundDrawables(null, topDrawable, null, null);
        muteButton.setCompoundDrawablePadding(42);
        muteButton.setSelected(mute);
    }
}
