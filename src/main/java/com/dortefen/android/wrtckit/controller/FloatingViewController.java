/*
 * Shows the ongoing call as a small overlay window above other apps and keeps it in step with the
 * call. show reads the current state from WRTCManager, registers a screen on/off receiver,
 * subscribes itself for state callbacks and adds an audio, video or IP call view to the
 * WindowManager. Touches drag the window and snap it to the left or right edge, and a tap asks the
 * manager to switch UI. removePoppedViewAndClear undoes show: it releases the renderers, removes
 * the view, unregisters the receiver and detaches from the manager.
 */
package com.dortefen.android.wrtckit.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortefen.android.wrtckit.R;
import com.dortefen.android.wrtckit.WRTCRoomActivity;
import com.dortefen.android.wrtckit.delegate.FinishDelegate;
import com.dortefen.android.wrtckit.model.State;
import com.dortefen.android.wrtckit.util.ToastUtil;
import com.dortefen.android.wrtckit.util.WRTCEnvi;
import com.dortefen.android.wrtckit.view.AudioConnectedFragment;
import com.dortefen.android.wrtckit.view.IPCallFragment;
import com.dortefen.android.wrtckit.view.PercentFrameLayout;
import com.dortefen.android.wrtckit.view.VideoConnectedFragment;

import org.wrtc.RendererCommon;
import org.wrtc.SurfaceViewRenderer;

/**
 * 浮动窗口样式控制逻辑
 */

public final class FloatingViewController implements WRTCManager.StateSubscriber, View.OnTouchListener,
        View.OnClickListener {

    private WindowManager windowManager;
    private FrameLayout floatingView;
    private TextView chatTimeText;

    private SurfaceViewRenderer localRenderer;
    private SurfaceViewRenderer remoteRenderer;

    private Context context;

    /**
     * touchStart* holds the raw position of the last handled event and moves with each step;
     * touchDown* stays at the press point so the total drag distance can be measured.
     */
    private float touchStartX;
    private float touchStartY;
    private float touchDownX;
    private float touchDownY;
    private boolean isDragging;
    /**
     * Compared with the squared distance from the press point in onTouch; computed once, when the
     * controller is created.
     */
    private int touchSlop = WRTCEnvi.dipToPixel(3.0F);

    // 电源广播。
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                WRTCManager.getInstance().pause();
            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                WRTCManager.getInstance().resume();
            }
        }
    };

    public FloatingViewController(Context context) {
        this.context = context;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    public void onJoinedToRoom() {

    }

    @Override
    public void onChatTimeChanged(int time) {
        // Only the audio-style layouts assign chatTimeText, so with the video overlay the tick is
        // dropped.
        if (chatTimeText != null) {
            chatTimeText.setText(WRTCEnvi.secondsToClockTime(time));
        }
    }

    @Override
    public void onAudioConnected() {

    }

    @Override
    public void onVideoConnected() {

    }

    @Override
    public void onVideoInvitingSwitchToAudioInvitingLocal() {

    }

    public void onVideoInvitingSwitchToAudioConnectedLocal() {

    }

    @Override
    public void onNetworkStats(int quality) {
        // Only quality value 1 produces a toast; other values are ignored here.
        if (quality == 1) {
            ToastUtil.showToast(R.string.network_state);
        }
    }

    @Override
    public void onSwitchUI() {
        Log.d("FloatingViewController", "onSwitchUI");
        // The overlay and its renderers are released first, before the room activity is started.
        removePoppedViewAndClear();
        Intent intent = new Intent(WRTCEnvi.context, WRTCRoomActivity.class);
        // NEW_TASK lets startActivity succeed when the context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        WRTCEnvi.context.startActivity(intent);
    }

    @Override
    public void onAudioModeChanged(int audioMode) {
        Log.d("FloatingViewController", "onAudioModeChanged:" + audioMode);
        State state = WRTCManager.getInstance().getCurrentState();
        if (state == null) return;
        // Mode 1 only shows the speaker toast; mode 2 is passed back as a mic mode toggle; other
        // modes do nothing.
        switch (audioMode) {
            case 1:
                ToastUtil.showToast(R.string.audio_mode_speaker);
                break;
            case 2:
                WRTCManager.getInstance().onToggleMicMode();
                break;
        }
    }

    @Override
    public void onVideoInvitingSwitchToAudioInvitingRemote() {
        ToastUtil.showToast(R.string.toast_chat_to_audio_inviting);
    }

    @Override
    public void onVideoInvitingSwitchToAudioConnectedRemote() {

    }

    @Override
    public void onVideoConnectedSwitchToAudioConnectedLocal() {

    }

    @Override
    public void onVideoConnectedSwitchToAudioConnectedRemote() {
        // The old LayoutParams are kept so the new audio view lands where the video window was,
        // with only its size replaced.
        WindowManager.LayoutParams param = (WindowManager.LayoutParams) floatingView.getLayoutParams();
        windowManager.removeView(floatingView);

        // Listeners are detached from the discarded view so it no longer calls back into this
        // controller.
        floatingView.setOnClickListener(null);
        floatingView.setOnTouchListener(null);

        // 重新创建 View。
        floatingView = (FrameLayout) View.inflate(context, R.layout.wrtc_floating_audio_layout, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            floatingView.setElevation(10.0f);
        }
        chatTimeText = (TextView) floatingView.findViewById(R.id.chat_time_text);
        param.width = WRTCEnvi.dipToPixel(64f);
        param.height = WRTCEnvi.dipToPixel(84.5f);

        // 重新为 View 设置位置参数。
        windowManager.addView(floatingView, param);
        floatingView.setOnClickListener(this);
        floatingView.setOnTouchListener(this);

        // 弹个 toast 提示切换成了纯音频。
        ToastUtil.showToast(R.string.toast_chat_to_audio_connected);
    }

    // FloatingView 被点击时回调方法。
    @Override
    public void onClick(View view) {
        // Reached only for taps: onTouch consumes the release of a drag, so moving the window does
        // not also count as a click.
        WRTCManager.getInstance().switchUI();
    }

    @Override
    public void onCameraSwitch(boolean isFrontCamera) {

    }

    @Override
    public void onDidChangeVideoSize(SurfaceViewRenderer videoView, final int width, final int height) {
        // Resizing is delegated to the manager with the new video width and height.
        WRTCManager.getInstance().resizeVideoWindow(context, width, height, null);
    }

    @Override
    public void onFinishedWithState(State endState) {
        // The finish handling runs before the overlay is removed and the manager releases this
        // subscriber.
        FinishDelegate.finishWithState(context, endState);
        removePoppedViewAndClear();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                // Both start coordinates begin at zero, so moves before the first press are
                // ignored.
                if (touchStartX != 0 && touchStartY != 0) {
                    float topLeftX = event.getRawX();
                    float topLeftY = event.getRawY();
                    // Movement is applied step by step: raw (100, 200) followed by (110, 195)
                    // moves the window by (10, -5).
                    float moveX = topLeftX - touchStartX;
                    float moveY = topLeftY - touchStartY;
                    touchStartX = topLeftX;
                    touchStartY = topLeftY;
                    moveBy(moveX, moveY);
                    float totalX = topLeftX - touchDownX;
                    float totalY = topLeftY - touchDownY;
                    // Squared total distance from the press point: with a slop of 6 px, a move of
                    // 2 px in each direction gives 8 and starts a drag.
                    if (totalX * totalX + totalY * totalY > touchSlop) {
                        isDragging = true;
                    }
                }
                break;

            // Returning false for the press lets the view's own touch handling see it, which it
            // needs in order to detect a click later.
            case MotionEvent.ACTION_DOWN:
                touchStartX = event.getRawX();
                touchStartY = event.getRawY();
                touchDownX = touchStartX;
                touchDownY = touchStartY;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isDragging) {
                    snapToEdge();
                    isDragging = false;
                    // Consuming the release after a drag keeps the view from handling it as a
                    // click; a release without a drag falls through to return false, so onClick
                    // still fires.
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * 显示浮动弹窗。
     */
    public void show() {
        Log.d("FloatingViewController", "show");

        // Nothing to show without a call, so the cleanup path runs and the manager releases this
        // controller.
        State currentState = WRTCManager.getInstance().getCurrentState();

        if (currentState == null) {
            removePoppedViewAndClear();
            return;
        }

        // 注册电源广播。
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // Paired with the unregister in removePoppedViewAndClear, which runs only while a floating
        // view exists.
        context.registerReceiver(screenReceiver, filter);
        WRTCManager.getInstance().setWRTCStateSubscriber(this);

        // 通过 SDK 版本，设置 WindowManager.LayoutParams 之 type。
        final int type;
        // Android 8.0 and later use TYPE_APPLICATION_OVERLAY; 4.4 up to before 6.0 use TYPE_TOAST;
        // earlier versions and 6.0 through 7.1 use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            type = WindowManager.LayoutParams.TYPE_TOAST;
        } else {
            type = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // MATCH_PARENT is only a starting size; each case below sets its own width and height. Not
        // focusable and not touch-modal, so key input goes elsewhere and touches outside the
        // window reach whatever lies beneath.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT
        );
        // Top-left gravity makes x and y plain offsets from the screen's top-left corner, which
        // moveBy and snapToEdge rely on.
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;

        // The case labels mark 1 as audio, 2 as video and 3 as an IP call; any other type removes
        // the overlay and returns.
        switch (currentState.chattingType) {
            case 1: // 音频通话。
                floatingView = (FrameLayout) View.inflate(context, R.layout.wrtc_floating_audio_layout, null);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    floatingView.setElevation(10.0f);
                }

                ((ImageView) floatingView.findViewById(R.id.audio_icon)).setImageResource(R.drawable.wrtc_ic_audio_minimize);

                // 设置时间。
                chatTimeText = (TextView) floatingView.findViewById(R.id.chat_time_text);

                layoutParams.width = WRTCEnvi.dipToPixel(64f);
                layoutParams.height = WRTCEnvi.dipToPixel(84.5f);
                // Starts at the right edge, just under the status bar; this is the same x that
                // snapToEdge uses for the right side.
                layoutParams.x = WRTCEnvi.screenWidth;
                layoutParams.y = WRTCEnvi.statusBarHeight;

                int audioMode = currentState.audioMode;

                // Modes 3 and 4 are not recorded; any other mode is stored in
                // AudioConnectedFragment.audioMode, and mode 2 also triggers a mic mode toggle.
                if (audioMode != 3 && audioMode != 4) {
                    // 记录音频状态。
                    AudioConnectedFragment.audioMode = audioMode;

                    if (audioMode == 2) {
                        WRTCManager.getInstance().onToggleMicMode();
                    }
                }
                break;

            case 2: // 视频通话。
                floatingView = (FrameLayout) View.inflate(context, R.layout.wrtc_floating_render_layout, null);

                localRenderer = (SurfaceViewRenderer) floatingView.findViewById(R.id.local_video_view);
                remoteRenderer = (SurfaceViewRenderer) floatingView.findViewById(R.id.remote_video_view);

                PercentFrameLayout localPercent = (PercentFrameLayout) floatingView.findViewById(R.id.local_video_layout);

                remoteRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                localPercent.setPosition(72.0f, 3.0f, 25.0f, 25.0f);
                localRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);

                // Size is a quarter of the screen scaled by the manager's ratio pair, with height
                // based on the screen plus navigation bar. With a 1080 px wide screen and ratio[0]
                // of 1, the width is 270 px, and x is 777 (72 % of 1080, truncated).
                layoutParams.width = (int) (WRTCEnvi.screenWidth * 0.25f * WRTCManager.getInstance().getRatio()[0]);
                layoutParams.height = (int) ((WRTCEnvi.screenHeight + WRTCEnvi.navigationBarHeight) * 0.25f * WRTCManager.getInstance().getRatio()[1]);
                layoutParams.x = (int) (WRTCEnvi.screenWidth * 0.72f);
                layoutParams.y = (int) ((WRTCEnvi.screenHeight + WRTCEnvi.navigationBarHeight) * 0.03f);
                // The renderers are handed to the manager before any swap, so switchRender acts on
                // these new views.
                WRTCManager.getInstance().changeRender(localRenderer, remoteRenderer);

                if (VideoConnectedFragment.connected) {
                    WRTCManager.getInstance().switchRender();// 对调 Render
                }

                // 隐藏 local render。
                localRenderer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (localRenderer != null) {
                            localRenderer.setVisibility(View.GONE);
                        }

                    }
                }, 3 * 1000);
                remoteRenderer.setMirror(false);
                break;

            case 3: // IP 呼叫。
                floatingView = (FrameLayout) View.inflate(context, R.layout.wrtc_floating_audio_layout, null);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    floatingView.setElevation(10.0f);
                }

                ((ImageView) floatingView.findViewById(R.id.audio_icon)).setImageResource(R.drawable.wrtc_ic_ip_call_minimize);

                // 设置时间。
                chatTimeText = (TextView) floatingView.findViewById(R.id.chat_time_text);

                layoutParams.width = WRTCEnvi.dipToPixel(64f);
                layoutParams.height = WRTCEnvi.dipToPixel(84.5f);
                layoutParams.x = WRTCEnvi.screenWidth;
                layoutParams.y = WRTCEnvi.statusBarHeight;

                int state = currentState.audioMode;
                // Only mode 3 is skipped here; otherwise the mode is stored in
                // IPCallFragment.audioMode, and mode 2 also toggles mic mode.
                if (state != 3) {
                    // 记录音频状态。
                    IPCallFragment.audioMode = state;

                    if (state == 2) {
                        WRTCManager.getInstance().onToggleMicMode();
                    }
                }
                break;
            default:
                removePoppedViewAndClear();
                return;
        }

        floatingView.setOnTouchListener(this);
        floatingView.setOnClickListener(this);

        windowManager.addView(floatingView, layoutParams);
    }

    /**
     * 移动悬浮窗位置。
     *
     * @param xOffset - X 轴偏移量。
     * @param yOffset - Y 轴偏移量。
     */
    private void moveBy(float xOffset, float yOffset) {
        if (floatingView == null) return;
        WindowManager.LayoutParams param = (WindowManager.LayoutParams) floatingView.getLayoutParams();
        // Compound assignment truncates to int, so a 10.7 px step moves the window by 10 px and
        // the fraction is lost.
        param.x += xOffset;
        param.y += yOffset;
        windowManager.updateViewLayout(floatingView, param);
    }

    /**
     * 窗口吸边。
     */
    private void snapToEdge() {
        if (floatingView == null) return;
        WindowManager.LayoutParams param = (WindowManager.LayoutParams) floatingView.getLayoutParams();
        // Snaps by the window's centre: with a 1080 px screen and a 128 px wide window the
        // threshold is 476, so x = 500 goes to 1080 and x = 400 goes to 0.
        if (param.x > WRTCEnvi.screenWidth * 0.5 - param.width * 0.5) {
            param.x = WRTCEnvi.screenWidth;
        } else {
            param.x = 0;
        }
        windowManager.updateViewLayout(floatingView, param);
    }

    /**
     * 移除浮动窗。
     */
    public void removePoppedViewAndClear() {
        // Teardown runs only while both the window manager and a view are present; a second call
        // skips it and just repeats the manager release.
        if (windowManager != null && floatingView != null) {
            if (localRenderer != null) {
                // Renderers are released and their fields cleared before the view is removed; the
                // delayed hide in show checks that field.
                localRenderer.release();
                localRenderer = null;
            }

            if (remoteRenderer != null) {
                remoteRenderer.release();
                remoteRenderer = null;
            }

            floatingView.setOnClickListener(null);
            floatingView.setOnTouchListener(null);

            windowManager.removeView(floatingView);

            context.unregisterReceiver(screenReceiver);
        }

        floatingView = null;
        windowManager = null;
        WRTCManager.getInstance().release(this);
    }

    @Override
    public void onCalleeNoPhoneNumber() {

    }

    @Override
    public void onIPCallRingtone() {

    }

}
