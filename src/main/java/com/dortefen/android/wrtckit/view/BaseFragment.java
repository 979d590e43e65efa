/*
 * Base for the call screens. It holds the call command, the status label and the status text that
 * subclasses share, and declares hooks for audio mode, connection status and the other party's
 * name. chatTimeCounting does nothing unless a subclass overrides it.
 */
package com.dortefen.android.wrtckit.view;

import android.app.Fragment;
import android.widget.TextView;

import com.dortefen.android.wrtckit.command.WRTCCallCommand;

/**
 * 音视频通话界面基类
 */
public abstract class BaseFragment extends Fragment {
    protected WRTCCallCommand callCommand;
    protected TextView networkStatusView;
    /**
     * Kept apart from the label, so text set before the view exists can still be shown once the
     * views are built.
     */
    protected String connectionStatus;  // 连接状态文字

    /**
     * 更新通话时长
     */
    public void chatTimeCounting(String minutes) {

    }

    /**
     * 更新音频播放模式
     */
    public abstract void updateAudioMode(int mode);

    /**
     * 设置音视频连接状态变化
     *
     * @param connectionStatus
     */
    public abstract void setConnectionStatus(String connectionStatus);

    /**
     * 更新对方名字
     *
     * @param otherName
     */
    public abstract void updateOtherName(String otherName);
}
