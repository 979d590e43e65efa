package com.dortefen.wrtc.api;

import android.content.Context;

import com.dortefen.wrtc.WRTCSession;
import com.dortefen.wrtc.util.Logger;
import com.dortefen.wrtc.util.WRTCConfig;
import com.dortefen.wrtc.util.WRTCUtils;

import org.wrtc.SurfaceViewRenderer;

import java.util.Map;

/**
 * The call SDK's entry point: one call session at a time, plus the process-wide settings (server
 * URL, user info, context). A busy answer to a second room goes through a session of its own, so
 * the current call is not touched.
 */
public class WRTCContext {

    /**
     * What the session reports to the host while a call runs.
     */
    public interface WRTCStatusCallback {
        /**
         * 4001/4002 send bandwidth good/poor, 4003/4004 frame rate good/poor.
         */
        void onNetworkAndFrameRateStats(int status);

        void onReceivedServerInfoMessage(String info);

        void didChangeVideoSize(SurfaceViewRenderer renderer, int width, int height);

        void onReceivedTransmitMessage(String message);

        void onRoomStatus(int status, String message);

        void onVideoFirstFrameRendered();

        void onCallConnected(WRTCUtils.CALL_STATE callState);

        void onAudioLevelChanged(int audioInputLevel, int audioOutputLevel);

        void onAudioBitrateChanged(long bitratesReceived, long bitratesSent);

        void onVideoBitrateChanged(long videoFrameSizeWidth, long videoFrameSizeHeight);

        /**
         * 3001 speaker, 3002 earpiece, 3003 wired headset, 3004 bluetooth.
         */
        void onAudioModeStatus(int audioMode);
    }

    private static volatile WRTCContext instance;

    private final WRTCSession session = new WRTCSession();

    public static WRTCContext getInstance() {
        if (instance == null) {
            synchronized (WRTCContext.class) {
                if (instance == null) {
                    instance = new WRTCContext();
                }
            }
        }
        return instance;
    }

    public static void setContext(Context context) {
        WRTCSession.setContext(context);
    }

    public static void setWRTCServeURL(String url) {
        WRTCConfig.setServeUrl(url);
    }

    public static String getWRTCServeURL() {
        return WRTCConfig.getServeUrl();
    }

    public static void setWRTCReportURL(String url) {
        WRTCConfig.setReportUrl(url);
    }

    /**
     * im_appid, client_type, im_token, userid, source, deviceid and rtc_appid, checked by the room
     * server on every join.
     */
    public static void initWithUserInfo(Map<String, String> userInfo) {
        WRTCSession.setUserInfo(userInfo);
    }

    public void setLoggingListener(OnLoggingCallback callback) {
        session.setLoggingListener(callback);
        Logger.setLoggingCallback(callback);
    }

    public void setWRTCCallback(WRTCStatusCallback callback) {
        session.setWRTCCallback(callback);
    }

    public void requestRoomInfo(OnRequestRoomCallback callback) {
        session.requestRoomInfo(callback);
    }

    public void resetRoomWith(String roomId) {
        session.resetRoomWith(roomId);
    }

    public void joinToRoom(boolean isOutgoing, OnEnterRoomCallback callback, Map<String, String> params) {
        session.joinToRoom(isOutgoing, callback, params);
    }

    /**
     * Creates the peer connection once the room is joined and the call may start (the caller's
     * command went out, or the callee accepted).
     */
    public void enableOnConnectedToRoomInternal() {
        session.onConnectedToRoomInternal();
    }

    public void accept(String addon) {
        session.accept(addon);
    }

    public void audioAccept(String addon) {
        session.audioAccept(addon);
    }

    public void refuse(String addon) {
        session.refuse(addon);
    }

    public void cancel(String addon) {
        session.cancel(addon);
    }

    public void hangup(String addon) {
        session.hangup(addon);
    }

    /**
     * Answers busy in another room: joins it as callee, sends busy and leaves.
     */
    public void busy(String roomId, Map<String, String> params, final String addon) {
        final WRTCSession busySession = new WRTCSession();
        busySession.resetRoomWith(roomId);
        busySession.setInitVideoEnabled(false);
        busySession.joinToRoom(false, new OnEnterRoomCallback() {
            @Override
            public void onConnectedRoom() {
                busySession.sendBusy(addon);
            }

            @Override
            public void onJoinToRoomError(int code, String message) {
                Logger.error("WRTCContext", "busy() , join failed = [" + code + "], " + message);
            }
        }, params);
    }

    /**
     * Switches between speaker and earpiece.
     */
    public boolean onToggleMicMode() {
        return session.toggleSpeaker();
    }

    /**
     * Returns whether the microphone is on afterwards.
     */
    public boolean onToggleMicMute() {
        return session.onToggleMicMute();
    }

    public void onVideoEnabled(boolean enabled) {
        session.onVideoEnabled(enabled);
    }

    public void initVideoEnable(boolean enabled) {
        session.setInitVideoEnabled(enabled);
    }

    public void initVideoRenderer(SurfaceViewRenderer local, SurfaceViewRenderer remote) {
        session.initRenderers(local, remote);
    }

    public void changeRender(SurfaceViewRenderer local, SurfaceViewRenderer remote) {
        session.updateRenderers(local, remote);
    }

    public void switchCamera() {
        session.switchCamera();
    }

    public void switchRender() {
        session.switchRender();
    }

    public void setCameraEnable(boolean enable) {
        session.setCameraEnable(enable);
    }

    public void sendTransmitMessage(String message) {
        session.sendTransmitMessage(message);
    }

    public boolean inputKeypadNumber(int number) {
        return session.inputKeypadNumber(number);
    }

    public void onResume() {
        session.resume();
    }

    public void onPause() {
        session.pause();
    }
}
