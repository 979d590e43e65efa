/*
 * Runs one audio or video call on Android. It loads the native library, builds connection
 * parameters and joins a room through a WebSocket room client. Once the room is joined and
 * onConnectedToRoomInternal runs, it creates the peer connection and relays SDP and ICE candidates
 * between the room client and the peer connection client. Events from both clients are mostly
 * posted onto a main-looper Handler, so flags such as connectedToRoom, iceConnected, accepted and
 * isRinging are changed there. setContext must come first, because static setup, tracking and the
 * native audio setting use the stored application context. Each call-ending path shown here ends
 * in disconnect, which resets flags, closes both clients, audio and renderers, and drops queued
 * handler work.
 */
package com.dortefen.wrtc;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.dortefen.wrtc.api.OnEnterRoomCallback;
import com.dortefen.wrtc.api.OnJoinRoomCallback;
import com.dortefen.wrtc.api.OnLoggingCallback;
import com.dortefen.wrtc.api.OnRequestRoomCallback;
import com.dortefen.wrtc.api.WRTCContext;
import com.dortefen.wrtc.metrics.AudioStatsCounter;
import com.dortefen.wrtc.metrics.EventTracker;
import com.dortefen.wrtc.metrics.VideoStatsCounter;
import com.dortefen.wrtc.util.AsyncHttpURLConnection;
import com.dortefen.wrtc.util.Logger;
import com.dortefen.wrtc.util.SignalingTransport;
import com.dortefen.wrtc.util.WRTCConfig;
import com.dortefen.wrtc.util.WRTCUtils;
import com.dortefen.wrtccore.ILogCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.wrtc.Camera2Enumerator;
import org.wrtc.CodecSettings;
import org.wrtc.EglBase;
import org.wrtc.IceCandidate;
import org.wrtc.Logging;
import org.wrtc.RendererCommon;
import org.wrtc.SessionDescription;
import org.wrtc.StatsReport;
import org.wrtc.SurfaceViewRenderer;
import org.wrtc.relinker.ReLinker;

public class WRTCSession implements RoomClient.RoomClientEvents, PeerConnectionClient.PeerConnectionEvents {
    private static final String TAG = "WRTCSession";
    /**
     * Set by onConnectedToRoom and null until then. Its initiator flag decides whether this side
     * creates an offer or an answer, which SDP message onLocalDescription sends, and which bye
     * codes apply in onCmdChannelBye.
     */
    private RoomClient.SignalingParameters signalingParameters;

    private RoomClient roomClient;
    /**
     * Holds only the latest remote description received while no peer connection client exists.
     * onConnectedToRoomInternal applies it for a receiver when no other offer is available, and
     * prepareJoinRoom clears it for each new join.
     */
    private SessionDescription pendingRemoteSdp = null;
    /**
     * Obtained from PeerConnectionClient.getInstance() in createPeerConnectionClient. It is null
     * before the room connects and after disconnect, and most public controls do nothing while it
     * is null.
     */
    private PeerConnectionClient peerConnectionClient = null;
    private RoomClient.ConnectionParameters roomConnectionParams;
    private PeerConnectionClient.PeerConnectionParameters peerConnectionParams;
    /**
     * Created only when ICE connects, in startAudioManager. Until then, speaker toggling returns
     * false and earpiece routing is skipped.
     */
    private AudioRouter audioManager = null;
    private SurfaceViewRenderer localRenderer;
    private SurfaceViewRenderer remoteRenderer;
    private EglBase rootEglBase;
    /**
     * Lazily created buffer of remote candidates that arrived before the peer connection client
     * existed. They are replayed in arrival order by onConnectedToRoomInternal and discarded by
     * prepareJoinRoom.
     */
    private List<IceCandidate> pendingRemoteCandidates;
    /**
     * Holds only the most recent batch of removed candidates received before the client existed,
     * because each new batch replaces the previous one.
     */
    private IceCandidate[] pendingRemovedCandidates;
    private WRTCContext.WRTCStatusCallback statusCallback;
    private OnEnterRoomCallback enterRoomCallback;
    private OnJoinRoomCallback joinRoomCallback;
    /**
     * Moves through NEW (set at join), ICE (set when ICE connects), and then RINGTONE or
     * COMMUNICATION (chosen in onCallConnected).
     */
    private WRTCUtils.CALL_STATE callState;

    /**
     * Selects between the outgoing and incoming event codes passed to EventTracker, for example
     * 4001 or 4101 when a join starts.
     */
    private boolean isOutgoing;// call mode, default false is incoming call
    private boolean renderVideo = true;
    /**
     * Set when handler message 100 runs. It gates stats processing, keypad input, the first-frame
     * report and channel reconnects, and resetState clears it.
     */
    private boolean iceConnected;
    private boolean accepted;
    private boolean micEnabled = true;
    /**
     * Codes follow the mapping in updateAudioMode: 3001 speaker, 3002 earpiece, 3003 wired
     * headset, 3004 bluetooth. 3001 is also the reset value.
     */
    private int audioModeStatus = 3001;
    private boolean connectedToRoom;
    private boolean isRinging;
    /**
     * "0" means no active candidate pair has been seen yet, "1" means a non-relay remote candidate
     * and "2" means relay. The change away from "0" triggers one tracking event.
     */
    private String peerConnectionType = "0";
    private String isMixCall = "false";
    /**
     * Chosen by the entry point: false for enterRoom, true for joinRoom. It decides whether the
     * room result goes to the enter or the join callback.
     */
    private boolean useJoinCallback;
    private long connectStartTime = 0;
    private int videoWidth = 640;
    private int videoHeight = 480;
    /**
     * Two-state hysteresis on available send bandwidth, toggled in updateBandwidthState between
     * 4001 and 4002.
     */
    private int bandwidthState = 4001;
    /**
     * Two-state hysteresis on the sent frame rate, toggled in updateFrameRateState between 4003
     * and 4004.
     */
    private int frameRateState = 4003;
    private boolean disableBuiltInAec;
    private boolean audioModeFlag = false;
    private VideoStatsCounter videoStats;
    private AudioStatsCounter audioStats;
    /**
     * Shared by all sessions. It is set by the static initializer, or later by the ReLinker
     * listener in loadNativeLibrary, and volatile so a write from another thread is visible.
     */
    private static volatile boolean nativeLibLoaded;
    /**
     * Set by the first reportError runnable to run. Other error runnables are then ignored, stats
     * stop being processed and ICE-connected handling bails out until resetState clears it.
     */
    private boolean errorOccurred;
    /**
     * Makes peer connection setup in onConnectedToRoomInternal run at most once per join.
     * prepareJoinRoom and resetState clear it.
     */
    private boolean peerConnectionInitialized;
    private String roomId;
    /**
     * Holds the start time in milliseconds once the call reaches COMMUNICATION. hangup and bye
     * codes 203 and 204 overwrite it with the elapsed seconds, for example (160000 - 100000) /
     * 1000 = 60.
     */
    private long callTimestamp = 0; // 通话进行中的时间戳
    /**
     * Updated on every "fulled" command message. The first-frame delay is measured from the most
     * recent of these.
     */
    private long lastMessageTime;
    /**
     * Static, so setContext applies to every session. It must be set before joining, because
     * library loading, tracking and native audio setup read it.
     */
    private static Context appContext;
    private static String userInfo;
    private OnLoggingCallback loggingCallback;
    /**
     * Runs on the main looper, so ICE-state handling runs on the main thread. Message 100 is sent
     * by onIceConnected, and message 101 reports status 2003 and tears the session down.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100: // ICE connected
                    Logger.debug(TAG, "handleMessage() , ICE connected, " +
                            "delay= = [" + (System.currentTimeMillis() - connectStartTime) + "]");
                    // The flag and state are recorded before the check, so they reflect ICE even
                    // when the session is already closing. In that case audio routing and stats
                    // are not started.
                    WRTCSession.this.iceConnected = true;
                    WRTCSession.this.callState = WRTCUtils.CALL_STATE.WRTC_CALL_STATE_ICE;
                    if (peerConnectionClient == null || errorOccurred) {
                        Logger.debug(TAG, "handleMessage() , pc closed or error state");
                        return;
                    }
                    // Audio routing starts only here, so the audio manager exists only after ICE
                    // has connected at least once in this session.
                    WRTCSession.this.startAudioManager();
                    WRTCSession.this.onCallConnected();
                    // Stats events are enabled only if enableDataStats has not turned them off.
                    // Their results arrive in onPeerConnectionStatsReady.
                    if (dataStatsEnabled) {
                        peerConnectionClient.enableStatsEvents(true);
                    }
                    peerConnectionClient.setIceConnected(true);
                    break;
                case 101: // ICE disconnected
                    Logger.debug(TAG, "handleMessage() , ice disconnect");
                    // The status is reported before disconnect, so the callback receives it while
                    // the session fields are still intact.
                    WRTCSession.this.onRoomStatus(2003, null);
                    WRTCSession.this.disconnect();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Read only in the ICE-connected handler. Changing it after ICE connects has no effect within
     * this class.
     */
    private boolean dataStatsEnabled = true;
    /**
     * Attached only to the remote renderer in initRenderers. updateRenderers passes null instead,
     * so after an update no first-frame or resolution events reach this object.
     */
    private RendererCommon.RendererEvents rendererEvents = new RendererCommon.RendererEvents() {
        @Override
        public void onFirstFrameRendered(SurfaceViewRenderer surfaceViewRenderer) {
            // Posted so that the iceConnected read and the status callbacks happen on the main
            // thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // 提交第一帧渲染时间
                    if (iceConnected) {
                        EventTracker.getInstance().reportFirstFrameTime(System.currentTimeMillis() - lastMessageTime);
                        Logger.debug(TAG, "onFirstFrameRendered() , firstFrameRenderedTime = [" + (System.currentTimeMillis() -
                                lastMessageTime) + "]");
                        notifyFirstFrameRendered();
                    }
                }
            });
        }

        @Override
        public void onFrameResolutionChanged(SurfaceViewRenderer surfaceViewRenderer, int videoWidth, int videoHeight, int rotation) {
            // a rotated frame reports width and height swapped
            if (statusCallback != null) {
                // For example, a 640x480 frame at rotation 90 is reported to the callback as 480
                // wide and 640 high.
                if (rotation == 90 || rotation == 270) {
                    statusCallback.didChangeVideoSize(surfaceViewRenderer, videoHeight, videoWidth);
                } else {
                    statusCallback.didChangeVideoSize(surfaceViewRenderer, videoWidth, videoHeight);
                }
            }
        }
    };
    /**
     * Comma-separated BRAND&MODEL entries. prepareJoinRoom prepends a fixed list to it and checks
     * the device against the result, and resetState empties it after each disconnect.
     */
    private String aecModel = "";
    /**
     * Maps a raw audio level divided by 1000 to a step from 0 to 9. The 33 entries cover indexes 0
     * to 32. For example, raw level 5400 gives index 5, which maps to 4.
     */
    private int[] audioLevelMap = {0, 1, 2, 3, 4, 4, 5, 5, 5, 5, 6, 6, 6, 6, 6, 7, 7, 7, 7, 8, 8, 8, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9};

    static {
        try {
            // Runs once when the class loads. If it fails, the flag stays false and
            // prepareJoinRoom tries again through ReLinker before each join.
            System.loadLibrary("wrtc_so");
            nativeLibLoaded = true;
            Logger.debug(TAG, "System.loadLibrary() , libLoaded = [" + nativeLibLoaded + "]");
            Logging.setNativeLibLoaded(true);
        } catch (UnsatisfiedLinkError unsatisfiedLinkError) {
            Logger.error(TAG, "System.loadLibrary() , UnsatisfiedLinkError = [" + unsatisfiedLinkError.getMessage() + "]");
            nativeLibLoaded = false;
        }
    }

    /**
     * client 在使用 WRTCSession 之前需要调用此方法设置上下文环境
     *
     * @param ctx
     */
    public static void setContext(Context ctx) {
        // A null argument is ignored and the previous context kept. Storing the application
        // context means no reference to the passed component is held.
        if (ctx != null) {
            WRTCSession.appContext = ctx.getApplicationContext();
        }
    }

    /**
     * Set UserInfo
     */
    public static void setUserInfo(Map<String, String> map) {
        // userInfo is static, so it applies to all sessions. The tracker is updated even when no
        // context is set yet.
        userInfo = WRTCConfig.buildUserInfo(map);
        // 更新埋点 userInfo
        EventTracker.getInstance().setUserInfo(userInfo);
        // 清理之前存储的 userInfo
        Context ctx = appContext;
        // Removing the stored preference needs a context. Without one, only the in-memory value
        // changes.
        if (ctx == null) {
            return;
        }
        SharedPreferences sp = WRTCConfig.getPreferences(ctx);
        if (sp.contains("USER_INFO")) {
            SharedPreferences.Editor editor = sp.edit();
            editor.remove("USER_INFO");
            // commit writes synchronously, so the USER_INFO entry is gone when this method
            // returns.
            editor.commit();
        }
    }

    /**
     * change current status to Call Connected
     */
    public void onCallConnected() {
        // 创建两个流量统计器
        videoStats = new VideoStatsCounter();   // 视频流量统计器
        // Fresh counters make the next bitrate report start from zero. This method runs both when
        // ICE connects and when a 102 or 104 message arrives, and each run replaces the counters.
        audioStats = new AudioStatsCounter();   // 音频流量统计器
        // Ringing takes precedence. COMMUNICATION needs both ICE and acceptance. Otherwise
        // callState is left as it was. For example, if ICE connects before acceptance the state
        // stays ICE, and a later 102 message sets accepted and calls this again, which moves it to
        // COMMUNICATION.
        if (isRinging) {
            callState = WRTCUtils.CALL_STATE.WRTC_CALL_STATE_RINGTONE;
        } else if (iceConnected && accepted) {
            peerConnectionClient.setCallAccepted(accepted && iceConnected);
            // The call start time is taken here so that hangup and bye can turn it into a duration
            // in seconds.
            callTimestamp = System.currentTimeMillis();
            callState = WRTCUtils.CALL_STATE.WRTC_CALL_STATE_COMMUNICATION;
        }
        Logger.debug(TAG, "callConnected() ,mCallState = [" + callState + "]" +
                ",iceConnected = [" + iceConnected + "],accept = [" + accepted + "]");
        if (statusCallback != null) {
            statusCallback.onCallConnected(callState);
        }
    }

    /**
     * 渲染第一帧
     */
    public void notifyFirstFrameRendered() {
        if (statusCallback != null) {
            statusCallback.onVideoFirstFrameRendered();
        }
    }

    /**
     * room status callback
     * PS：1000 为周期响应的 keepalive 信令，不是每次都要打日志
     *
     * @param code    status type
     * @param message info
     */
    public void onRoomStatus(int code, String message) {
        // Status 1000 comes from the periodic keepalive path in onCmdMessage, so it is forwarded
        // but not logged.
        if (code != 1000)
            Logger.debug(TAG, "onRoomStatus() , status = [" + code + "], message = [" + message + "]");
        if (statusCallback != null) {
            statusCallback.onRoomStatus(code, message);
        }
    }

    /**
     * The size is read only in createPeerConnectionClient, so it must be set before the peer
     * connection is created. disconnect does not reset it.
     */
    public void setVideoSize(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    /**
     * 禁止Android机内置的硬件级回声消除算法
     */
    public void setDisableBuiltInAEC(boolean disableBuiltInAec) {
        // prepareJoinRoom can also force this to true when the device matches the model list.
        // disconnect does not reset it.
        this.disableBuiltInAec = disableBuiltInAec;
    }

    /**
     * Maps a null or empty static value to "". prepareJoinRoom sends this as verifyParams, or
     * parses it as JSON when a pid is given.
     */
    private String getUserInfo() {
        if (!TextUtils.isEmpty(userInfo)) {
            return userInfo;
        } else {
            return "";
        }
    }

    /**
     * 设置状态监听回调
     */
    public void setWRTCCallback(WRTCContext.WRTCStatusCallback statusListener) {
        this.statusCallback = statusListener;
    }

    /**
     * 设置需要禁用内置回声消除的机型, 格式 BRAND&MODEL, 逗号分隔
     */
    public void setRTCAECModel(String aecModel) {
        // This must be set before each join, because resetState clears it after every disconnect.
        this.aecModel = aecModel;
    }

    public void setLoggingListener(final OnLoggingCallback loggingListener) {
        this.loggingCallback = loggingListener;
    }

    /**
     * Use Internal Render
     * 初始化RTC界面
     */
    public void initRenderers(SurfaceViewRenderer localRenderer, final SurfaceViewRenderer remoteRenderer) {
        // releaseRenderers also releases the EGL base and clears it, so the null check below
        // always creates a new one here.
        renderVideo = true;
        releaseRenderers();
        this.localRenderer = localRenderer;
        this.remoteRenderer = remoteRenderer;
        if (this.rootEglBase == null) {
            this.rootEglBase = EglBase.create();
        }
        // Only the remote renderer receives rendererEvents, so first-frame and resolution
        // callbacks describe the remote video.
        this.localRenderer.init(this.rootEglBase.getEglBaseContext(), null);
        this.remoteRenderer.init(this.rootEglBase.getEglBaseContext(), this.rendererEvents);
        // Places the local preview surface above the remote one.
        this.localRenderer.setZOrderMediaOverlay(true);
    }

    /**
     * 更新 RTC 视频渲染器
     *
     * @param localRender
     * @param remoteRender
     */
    public void updateRenderers(SurfaceViewRenderer localRender, SurfaceViewRenderer remoteRender) {
        // Needs an EGL base from an earlier initRenderers and two non-null renderers. Otherwise
        // nothing changes and the old renderers stay in use.
        if (rootEglBase == null || localRender == null || remoteRender == null) {
            return;
        }

        // The old renderers are released before the new ones are initialized. The EGL base is kept
        // and shared with the new renderers.
        if (localRenderer != null) {
            localRenderer.release();
            localRenderer = null;
        }
        if (remoteRenderer != null) {
            remoteRenderer.release();
            remoteRenderer = null;
        }
        this.localRenderer = localRender;
        this.remoteRenderer = remoteRender;
        localRenderer.init(rootEglBase.getEglBaseContext(), null);
        // Unlike initRenderers, the remote renderer gets no events here, so first-frame and
        // size-change callbacks stop after an update.
        remoteRenderer.init(rootEglBase.getEglBaseContext(), null);
        localRenderer.setZOrderMediaOverlay(true);
        if (peerConnectionClient != null) {
            // Passes the new renderers to a live peer connection client so its video output moves
            // to them.
            peerConnectionClient.updateRenderers(localRenderer, remoteRenderer);
        }
    }

    /**
     * Sets whether video is rendered before the session is established
     */
    public void setInitVideoEnabled(boolean isVideoEnabled) {
        Logger.debug(TAG, "initVideoEnabled() , enable = [" + isVideoEnabled + "]");
        // Read when the peer connection is created. initRenderers and resetState set it back to
        // true, and a "pid" entry at join forces it to false.
        this.renderVideo = isVideoEnabled;
    }

    /**
     * reset existed room id without create new Session
     *
     * @param roomId
     */
    public void resetRoomWith(String roomId) {
        // The room id is read by prepareJoinRoom when it builds the connection parameters, so it
        // must be set before joining.
        this.roomId = roomId;
        EventTracker.getInstance().reset();
        EventTracker.getInstance().setRoomId(roomId);
    }

    private boolean cameraSupported;

    private void createPeerConnectionClient() {
        // Checked each time a peer connection client is created, and passed on as the Camera2
        // flag.
        this.cameraSupported = Camera2Enumerator.isSupported(WRTCSession.appContext);
        // The session-dependent values passed here are renderVideo, cameraSupported, the stored
        // video size and disableBuiltInAec. The other arguments are fixed literals.
        peerConnectionParams = new PeerConnectionClient.PeerConnectionParameters(renderVideo, // 视频通话或音频通话
                false,
                false,
                cameraSupported, // enableCamera2
                videoWidth, videoHeight, // video resolution
                0, 0,
                "H264",
                true,
                true,
                0,
                "OPUS",
                false,
                false,
                true,
                disableBuiltInAec, // disable built in AEC
                false,
                false,
                false);
        // A shared instance is used, so sessions in the same process work with the same client
        // object.
        peerConnectionClient = PeerConnectionClient.getInstance();

        peerConnectionClient.createPeerConnectionFactory(WRTCSession.appContext, this.peerConnectionParams, this, renderVideo);
    }

    /**
     * RequestRoomInfo by
     *
     * @see AsyncHttpURLConnection asynchronous http request
     */
    public void requestRoomInfo(final OnRequestRoomCallback callback) {
        // Sends a POST with no body. Both outcomes reach the callback on the main thread through
        // mainHandler.
        String httpUrl = WRTCConfig.getRequestRoomUrl();
        Logger.debug(TAG, "requestRoomInfo() , url = [" + httpUrl + "]");
        new AsyncHttpURLConnection("POST", httpUrl, null,
                new AsyncHttpURLConnection.AsyncHttpEvents() {
                    @Override
                    public void onHttpError(String errorMessage) {
                        Logger.error(TAG, "requestRoomInfo()->onHttpError() , errorMessage = [" + errorMessage + "]");
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onRequestRoom(false, errorMessage);
                                }
                            }
                        });
                    }

                    @Override
                    public void onHttpComplete(String response) {
                        Logger.debug(TAG, "requestRoomInfo()->onHttpComplete() , response = [" + response + "]");
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                String roomId;
                                try {
                                    JSONObject object = new JSONObject(response);
                                    // Missing errcode, errmsg or room_id keys throw JSONException
                                    // and are reported as "invalid response". A nonzero errcode
                                    // reports errmsg as the failure.
                                    int errorCode = object.getInt("errcode");
                                    String errorMsg = object.getString("errmsg");
                                    if (errorCode != 0 && callback != null) {
                                        callback.onRequestRoom(false, errorMsg);
                                        return;
                                    }
                                    roomId = object.getString("room_id");
                                    if (!TextUtils.isEmpty(roomId)) {
                                        // The room id is stored before the callback runs, so a
                                        // join started from inside the callback already uses it.
                                        resetRoomWith(roomId);
                                        if (callback != null) {
                                            callback.onRequestRoom(true, roomId);
                                        }
                                    } else if (callback != null) {
                                        callback.onRequestRoom(false, "room_id is null");
                                    }
                                } catch (JSONException jsonException) {
                                    Logger.error(TAG, "requestRoomInfo()->onHttpComplete()" +
                                            " , jsonException = [" + Logger.getStackInfo(jsonException) + "]");
                                    if (callback != null) {
                                        callback.onRequestRoom(false, "invalid response");
                                    }
                                    return;
                                }

                            }
                        });
                    }
                }).send();
    }

    /**
     * Starts the audio manager for the call
     */
    private void startAudioManager() {
        // The router calls back through onAudioModeChange whenever the selected device changes.
        // The current renderVideo value is handed to it at creation.
        audioManager = AudioRouter.create(WRTCSession.appContext, new Runnable() {
                    @Override
                    public void run() {
                        onAudioModeChange();
                    }
                },
                renderVideo);
        audioManager.start();
    }

    public boolean inputKeypadNumber(int keypadNumber) {
        // Only values 0 to 15 are accepted, and only after ICE connects. For example, 16 returns
        // false without reaching the client.
        if (peerConnectionClient != null && iceConnected && keypadNumber >= 0 && keypadNumber < 16) {
            return peerConnectionClient.inputKeypadNumber(keypadNumber);
        }
        return false;
    }

    /**
     * Routes native log lines to Logger by android.util.Log level. Unknown levels are dropped.
     * Each join installs the callback again, replacing the earlier one.
     */
    private void setupLogging() {
        // native logging
        Logging.setLoggingCallBack(new ILogCallback() {
            @Override
            public void onLogCallBack(int logLevel, String tag, String msg) {
                switch (logLevel) {
                    case Log.INFO:
                        Logger.i(tag, msg);
                        break;
                    case Log.WARN:
                        Logger.w(tag, msg);
                        break;
                    case Log.ERROR:
                        Logger.error(tag, msg);
                        break;
                    case Log.VERBOSE:
                        Logger.v(tag, msg);
                        break;
                    case Log.DEBUG:
                        Logger.debug(tag, msg);
                        break;
                    default:
                        break;
                }
            }
        });
        Logger.debug("WRTC", "version = 1.3.5.2");
    }

    /**
     * Entry to a RTC Room Client
     *
     * @param isOutgoing Media direction type, true or false.
     */
    public void joinToRoom(boolean isOutgoing, OnEnterRoomCallback enterRoomCallback, Map<String, String> dataMap) {
        // The native audio setting, logging and tracking are prepared before enterRoom, and all of
        // them use appContext.
        CodecSettings.setNativeAudio(appContext, nativeLibLoaded, true);
        setupLogging();
        EventTracker.getInstance().init(appContext);
        enterRoom(isOutgoing, enterRoomCallback, dataMap);
    }

    /**
     * @param isOutgoing         acceptChannel
     * @param onJoinRoomCallback join room result callback
     * @param dataMap            transferInfo
     */
    public void joinRoomByCallback(boolean isOutgoing, OnJoinRoomCallback onJoinRoomCallback, Map<String, String> dataMap) {
        // Same preparation as joinToRoom, but the result goes to an OnJoinRoomCallback through
        // joinRoom.
        CodecSettings.setNativeAudio(appContext, nativeLibLoaded, true);
        setupLogging();
        EventTracker.getInstance().init(appContext);
        joinRoom(isOutgoing, onJoinRoomCallback, dataMap);
    }

    /**
     * Returns false after it has already disconnected and reported status 209, so callers only
     * need to stop.
     */
    private boolean prepareJoinRoom(boolean isOutgoing, OnEnterRoomCallback enterRoomCallback,
                                    OnJoinRoomCallback onJoinRoomCallback, Map<String, String> dataMap) {

        // Retries loading when the static initializer failed. If the retry fails, the join stops
        // with status 209 before any room client is created.
        if (nativeLibLoaded == false) {
            boolean libLoaded = loadNativeLibrary(appContext);
            if (!libLoaded) {
                disconnect();
                onRoomStatus(209, "loadlibrary failed");
                return false;
            }
            Logging.setNativeLibLoaded(nativeLibLoaded);
        }
        // A fixed list of BRAND&MODEL pairs is put in front of the caller's list. The device
        // matches when the combined string contains its own BRAND&MODEL as a substring.
        final String mModelGather = "Xiaomi&MI 5,HUAWEI&HUAWEI CAZ-AL10,Xiaomi&MIX 3,Xiaomi&Redmi 5,Xiaomi&MI 8,Xiaomi&Mi 10";
        aecModel = mModelGather + "," + aecModel;
        String mDeviceMode = Build.BRAND + "&" + Build.MODEL;
        if (aecModel.contains(mDeviceMode)) {
            Logger.debug(TAG, "joinRoom() : mModelGather setDisableBuiltInAEC = [true]");
            setDisableBuiltInAEC(true);
        }

        // The state is reset to NEW for every join attempt, before any network activity.
        this.callState = WRTCUtils.CALL_STATE.WRTC_CALL_STATE_NEW;
        this.isOutgoing = isOutgoing; // mode: outgoing vs incoming
        String peerId = "";
        String callType = "";
        String bs_para = "";
        if (dataMap != null) {
            // The peer id depends on direction. An incoming call takes fromId and an outgoing call
            // takes toId. For example, an outgoing call with only fromId leaves peerId empty.
            if (dataMap.containsKey("fromId") && !this.isOutgoing) {
                peerId = dataMap.get("fromId");
            }
            if ((dataMap.containsKey("toId") && this.isOutgoing)) {
                peerId = dataMap.get("toId");
            }
            if (dataMap.containsKey("isMixCall")) {
                isMixCall = dataMap.get("isMixCall");
            }
            // A "pid" entry forces an audio-only "freecall". Otherwise the call type follows
            // renderVideo. Without a dataMap, callType stays empty.
            if (dataMap.containsKey("pid")) {
                this.renderVideo = false;
                Logger.debug(TAG, "joinRoom() , renderVideo = [" + this.renderVideo + "]");
                callType = "freecall";
            } else if (renderVideo) {
                callType = "video";
            } else {
                callType = "audio";
            }
            if (dataMap.containsKey("bs_para")) {
                bs_para = dataMap.get("bs_para");
            }
        }
        // Records the start of a join as event 4001 for outgoing calls or 4101 for incoming calls.
        EventTracker.getInstance().reportEvent("0", this.isOutgoing ? "4001" : "4101");

        // Per-attempt state is cleared so that a description or candidates left from an earlier
        // attempt are not replayed into the new peer connection.
        connectedToRoom = false;
        peerConnectionInitialized = false;
        isRinging = false;
        pendingRemoteSdp = null;
        peerConnectionType = "0";
        if (pendingRemoteCandidates != null) {
            pendingRemoteCandidates.clear();
            pendingRemoteCandidates = null;
        }
        if (pendingRemovedCandidates != null) {
            pendingRemovedCandidates = null;
        }
        // One of these two callbacks is null, depending on whether enterRoom or joinRoom called
        // this method.
        this.enterRoomCallback = enterRoomCallback;
        this.joinRoomCallback = onJoinRoomCallback;
        String httpUrl = WRTCConfig.getRoomServerUrl();
        // A new room client is created for every join, and disconnect releases it.
        this.roomClient = new WebSocketRTCClient(this, new SignalingTransport());
        this.roomConnectionParams = new RoomClient.ConnectionParameters(httpUrl,
                this.roomId, false, this.isOutgoing,
                callType, isMixCall, peerId, bs_para);
        if (roomClient == null) {
            disconnect();
            onRoomStatus(209, "failed to allocate appRtcClient");
            return false;
        }
        // The start time for the ICE, remote-description and connect delays logged later.
        connectStartTime = System.currentTimeMillis();
        Logger.debug(TAG, "joinRoom() , start connecting room");
        // With a pid, the user info JSON is extended with pid and voipType. voipType is "1" only
        // when the map holds exactly "1", and "0" otherwise. Without a pid, the raw user info
        // string is sent.
        if (dataMap != null && dataMap.containsKey("pid")) {
            String pid = dataMap.get("pid");
            Logger.debug(TAG, "joinRoom() , pid: = [" + pid + "]");
            try {
                // An empty user info string cannot be parsed as a JSON object, so a pid join
                // without user info ends in the catch branch with status 209.
                JSONObject jsonObject = new JSONObject(getUserInfo());
                jsonObject.put("pid", dataMap.get("pid"));
                // voipType 默认为0
                String voipType = "0";
                if (dataMap.containsKey("voipType")) {
                    if ("1".equals(dataMap.get("voipType"))) {
                        voipType = "1";
                    }
                }
                jsonObject.put("voipType", voipType);
                roomConnectionParams.verifyParams = jsonObject.toString();
            } catch (Exception e) {
                Logger.error(TAG, "joinRoom() , parse verify params exception");
                disconnect();
                onRoomStatus(209, "parse verify params failed");
                return false;
            }
        } else {
            roomConnectionParams.verifyParams = getUserInfo();
        }
        return true;
    }

    /**
     * dataMap extras info: fromId, toId, isMixCall, pid, voipType, bs_para
     *
     * @param isOutgoing
     * @param enterRoomCallback
     * @param dataMap
     * @see RoomClient.ConnectionParameters
     */
    public void enterRoom(boolean isOutgoing, OnEnterRoomCallback enterRoomCallback, Map<String, String> dataMap) {
        // prepareJoinRoom has already disconnected and reported the status when it returns false,
        // so nothing more is needed here.
        if (!prepareJoinRoom(isOutgoing, enterRoomCallback, null, dataMap)) {
            return;
        }
        // enterRoom and joinRoom differ only in the connect call and in useJoinCallback, which
        // selects the callback that onConnectedToRoom and onJoinRoomError use.
        useJoinCallback = false;
        this.roomClient.connectToRoom(this.roomConnectionParams);
    }

    /**
     * Same preparation as enterRoom, but it connects through connectToRoomV2 and reports the
     * result, including room info, to the OnJoinRoomCallback.
     */
    public void joinRoom(boolean isOutgoing, OnJoinRoomCallback onJoinRoomCallback, Map<String, String> dataMap) {
        if (!prepareJoinRoom(isOutgoing, null, onJoinRoomCallback, dataMap)) {
            return;
        }
        useJoinCallback = true;
        this.roomClient.connectToRoomV2(roomConnectionParams);
    }

    /**
     * The busy message is sent only when a room client exists, but the teardown is always
     * scheduled.
     */
    public void sendBusy(String addon) {
        if (roomClient != null) {
            HashMap<String, String> signalingMsg = new HashMap<>();
            signalingMsg.put("type", "busy");
            if (!TextUtils.isEmpty(addon)) {
                signalingMsg.put("addon", addon);
            }
            roomClient.sendMessage(signalingMsg);
        }

        // The one-second delay leaves the room client open right after sendMessage. An earlier
        // disconnect removes this runnable through removeCallbacksAndMessages.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                disconnect();
            }
        }, 1000);
    }

    /**
     * called when the remote want to accept call
     */
    public void accept(String msg) {
        // Ignored until the room is joined. The accepted flag set here is combined with ICE state
        // in onCallConnected.
        if (!connectedToRoom) {
            return;
        }
        accepted = true;
        if (roomClient != null) {
            HashMap<String, String> signalingMsg = new HashMap<>();
            signalingMsg.put("type", "accept");
            if (!TextUtils.isEmpty(msg)) {
                signalingMsg.put("addon", msg);
            }
            roomClient.sendMessage(signalingMsg);
        }
    }

    /**
     * called when the remote refuse the call
     *
     * @param addon
     */
    public void refuse(String addon) {
        // Records the refuse event, sends "refuse" with an optional addon, then tears down at
        // once.
        EventTracker.getInstance().reportEvent("0", "4103");
        if (roomClient != null) {
            HashMap<String, String> msg = new HashMap<>();
            msg.put("type", "refuse");
            if (!TextUtils.isEmpty(addon)) {
                msg.put("addon", addon);
            }
            roomClient.sendMessage(msg);
        }
        disconnect();
    }

    /**
     * called when caller hangup the call
     *
     * @param addon
     */
    public void cancel(String addon) {
        // Records the cancel event, sends "cancel" with an optional addon, then tears down at
        // once.
        EventTracker.getInstance().reportEvent("0", "4002");
        if (roomClient != null) {
            HashMap<String, String> msg = new HashMap<>();
            msg.put("type", "cancel");
            if (!TextUtils.isEmpty(addon)) {
                msg.put("addon", addon);
            }
            roomClient.sendMessage(msg);
        }
        disconnect();
    }

    public void hangup(String addon) {
        // Turns the stored start time into elapsed seconds. For example, a start at 100000 ms and
        // a hangup at 160000 ms give 60.
        callTimestamp = (System.currentTimeMillis() - callTimestamp) / 1000L;
        EventTracker.getInstance().reportEvent("0", isOutgoing ? "4006" : "4107");
        if (roomClient != null) {
            HashMap<String, String> msg = new HashMap<>();
            msg.put("type", "bye");
            if (!TextUtils.isEmpty(addon)) {
                msg.put("addon", addon);
            }
            // Hangup always sends msgcode "0" with the bye, unlike the error path, which passes
            // its own code.
            msg.put("msgcode", "0");
            roomClient.sendMessage(msg);
        }
        disconnect();
    }

    /**
     * called when the remote want to accept call with audio mode
     */
    public void audioAccept(String msg) {
        Logger.debug(TAG, "audioAccept() , params = [" + msg + "]");
        if (!connectedToRoom) {
            return;
        }
        // Switches to audio-only locally before telling the peer, then moves audio to the earpiece
        // when the speaker is in use.
        this.renderVideo = false;
        accepted = true;
        if (peerConnectionClient != null) {
            peerConnectionClient.setVideoEnabled(false);
        }
        if (roomClient != null) {
            HashMap<String, String> signalingMsg = new HashMap<>();
            signalingMsg.put("type", "audio-accept");
            if (!TextUtils.isEmpty(msg)) {
                signalingMsg.put("addon", msg);
            }
            roomClient.sendMessage(signalingMsg);
        }
        setAudioModeToEarpiece();
    }

    /**
     * Leaves bluetooth, wired headset and earpiece routing as they are, and only switches other
     * devices to the earpiece. Does nothing before the audio manager exists.
     */
    private void setAudioModeToEarpiece() {
        Logger.debug(TAG, "setAudioModeToEarpiece()");
        if (audioManager == null) {
            return;
        }
        AudioRouter.AudioDevice mAudioDeviceType = audioManager.getSelectedAudioDevice();
        if (mAudioDeviceType == AudioRouter.AudioDevice.BLUETOOTH || mAudioDeviceType == AudioRouter.AudioDevice.WIRED_HEADSET
                || mAudioDeviceType == AudioRouter.AudioDevice.EARPIECE) {
            return;
        }
        audioManager.setAudioDevice(AudioRouter.AudioDevice.EARPIECE);
    }

    public void switchRender() {
        if (peerConnectionClient != null) {
            peerConnectionClient.switchRender();
        }
    }

    /**
     * Dynamic response with Audio mode changes,
     * e.g. bluetooth, headset, speaker, and earpiece
     */
    private void onAudioModeChange() {
        updateAudioMode();
    }

    /**
     * Maps the router's selected device to a status code and notifies the callback on every call.
     * An unlisted device keeps the previous code.
     */
    public void updateAudioMode() {
        if (audioManager == null) {
            Logger.debug(TAG, "onAudioModeStatus() , audioManager == null");
            return;
        }
        Logger.debug(TAG, "onAudioModeStatus() , AudioDevice= [" + audioManager.getSelectedAudioDevice() + "]");
        switch (audioManager.getSelectedAudioDevice()) {
            case SPEAKER_PHONE:
                audioModeStatus = 3001;
                break;
            case EARPIECE:
                audioModeStatus = 3002;
                break;
            case WIRED_HEADSET:
                audioModeStatus = 3003;
                break;
            case BLUETOOTH:
                audioModeStatus = 3004;
                break;
            default:
                break;
        }
        if (statusCallback != null) {
            statusCallback.onAudioModeStatus(audioModeStatus);
        }
    }

    /**
     * reset session state
     */
    private void resetState() {
        // Clears per-call flags and thresholds. The room id, video size, disableBuiltInAec,
        // callbacks and isOutgoing are not cleared here, and the pending buffers are cleared by
        // prepareJoinRoom instead.
        iceConnected = false;
        renderVideo = true;
        connectedToRoom = false;
        accepted = false;
        peerConnectionInitialized = false;
        errorOccurred = false;
        micEnabled = true;
        isRinging = false;
        audioModeStatus = 3001;
        frameRateState = 4003;
        bandwidthState = 4001;
        callTimestamp = 0;
        // Cleared so the built-in model list is not prepended again on the next join. Callers must
        // set their model list again before each join.
        aecModel = "";
    }

    /**
     * 断开连接
     */
    private void disconnect() {
        // The stack trace shows which path triggered the teardown.
        Logger.debug(TAG, "disconnect() , Stack = [" + Logger.getStackInfo(new Throwable()) + "]");
        CodecSettings.setNativeAudio(appContext, nativeLibLoaded, false);
        resetState();

        // Teardown order is room client, peer connection, audio and then renderers. Nulling each
        // field turns later public calls into no-ops.
        if (roomClient != null) {
            roomClient.disconnect();
            roomClient = null;
        }
        if (peerConnectionClient != null) {
            peerConnectionClient.close();
            peerConnectionClient = null;
        }
        if (audioManager != null) {
            audioManager.close();
            audioManager = null;
        }
        releaseRenderers();
        // Drops every queued runnable and message, including the delayed busy teardown, pending
        // reconnects, queued error reports and late signaling handlers.
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * release video renderers
     */
    private void releaseRenderers() {
        // Releases both renderers and the EGL base. A RuntimeException from releasing EGL is
        // logged and the field is still cleared, so a later initRenderers creates a fresh one.
        Logger.debug(TAG, "releaseRender()");
        if (localRenderer != null) {
            localRenderer.release();
            localRenderer = null;
        }
        if (remoteRenderer != null) {
            remoteRenderer.release();
            remoteRenderer = null;
        }
        if (rootEglBase != null) {
            try {
                rootEglBase.release();
            } catch (RuntimeException runtimeException) {
                Logger.error(TAG, "releaseRender() RuntimeException  = [" + runtimeException.toString() + "]");
            }
            rootEglBase = null;
        }

    }

    /**
     * 报告错误
     *
     * @param description
     */
    private void reportError(final int status, final String msgcode,
                              final String description) {
        Logger.debug(TAG, "reportError() , status = [" + status + "], " +
                "msgcode = [" + msgcode + "], description = [" + description + "]");
        // Posted so that all errors are handled in order on the main thread, where the
        // errorOccurred check decides which one is acted on.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The first error posted sets the flag. disconnect then clears the handler, which
                // drops any other error runnables still queued, and resetState clears the flag
                // again for the next call.
                if (!errorOccurred) {
                    errorOccurred = true;
                    EventTracker.getInstance().reportEvent("0", isOutgoing ? "4005" : "4105");
                    // A bye with the error code is sent only when msgcode is non-empty. Channel
                    // errors pass null, so no bye is sent for them.
                    if (roomClient != null && !TextUtils.isEmpty(msgcode)) {
                        HashMap<String, String> msg = new HashMap<>();
                        msg.put("type", "bye");
                        msg.put("msgcode", msgcode);
                        roomClient.sendMessage(msg);
                    }
                    disconnectWithError(status, description);
                }
            }
        });
    }

    /**
     * Reports the error as room status and disconnects
     *
     * @param errorMessage error description
     */
    private void disconnectWithError(int status, String errorMessage) {
        Logger.debug(TAG, "disconnectWithErrorMessage() , status = [" + status + "], errorMessage = [" + errorMessage + "]");
        // The description is wrapped in a JSON error string. For example, "timeout" becomes
        // {"error":"timeout"}.
        this.onRoomStatus(status, "{\"error\":\"" + errorMessage + "\"}");
        disconnect();
    }

    /**
     * try to update connection state
     */
    public void onConnectedToRoomInternal() {
        // Requires a joined room, signaling parameters and no earlier setup in this join. The flag
        // is set before creation, so repeated calls build the peer connection at most once.
        if (!connectedToRoom) {
            Logger.debug(TAG, "onConnectedToRoomInternal() , isConnectedToRoom = [" + connectedToRoom + "]");
            return;
        }

        if (peerConnectionInitialized || (signalingParameters == null)) {
            Logger.debug(TAG, "onConnectedToRoomInternal() , isInitPeerConnection = [" +
                    peerConnectionInitialized + "] , signalingParameters = [" + signalingParameters + "]");
            return;
        }
        peerConnectionInitialized = true;
        Logger.i(TAG, "onConnectedToRoomInternal(), isInitPeerConnection = [" + peerConnectionInitialized + "]");

        long connectDelta = System.currentTimeMillis() - connectStartTime;
        createPeerConnectionClient();
        Logger.i(TAG, "onConnectedToRoomInternal(), delta = [" + connectDelta + "]");

        // If video is requested but initRenderers never created an EGL base, setup stops after the
        // factory is created. The flag is already set, so a later call does not retry.
        if (peerConnectionClient == null || renderVideo && (rootEglBase == null)) {
            Logger.debug(TAG, "onConnectedToRoomInternal() , peerConnectionClient = [" + peerConnectionClient
                    + "] , rootEglBase = [" + (rootEglBase == null) + "] , renderVideo = [" + renderVideo + "]");
            return;
        }
        // Audio-only sessions pass a null EGL context.
        EglBase.Context eglToRender = this.renderVideo ? this.rootEglBase.getEglBaseContext() : null;

        peerConnectionClient.createPeerConnection(eglToRender, this.localRenderer, this.remoteRenderer, signalingParameters);
        Logger.debug(TAG, "onConnectedToRoomInternal() ," +
                "signalingParameters.initiator = [" + signalingParameters.initiator + "]");
        // An initiator creates an offer. A receiver answers the first available description, in
        // this order: the offer in the signaling parameters, the description already on the
        // client, then the buffered pendingRemoteSdp.
        if (signalingParameters.initiator) {
            peerConnectionClient.createOffer();
        } else {
            if (signalingParameters.offerSdp != null) {
                peerConnectionClient.setRemoteDescription(signalingParameters.offerSdp);
                peerConnectionClient.createAnswer();
            } else if (peerConnectionClient.getRemoteDescription() != null) {
                peerConnectionClient.setRemoteDescription(peerConnectionClient.getRemoteDescription());
                peerConnectionClient.createAnswer();
            } else if (pendingRemoteSdp != null) {
                peerConnectionClient.setRemoteDescription(pendingRemoteSdp);
                peerConnectionClient.createAnswer();
            }
            // Candidates from the signaling parameters are added first, then the buffered ones,
            // then the buffered removals. Removals therefore act on candidates already added.
            if (signalingParameters.iceCandidates != null) {
                for (IceCandidate iceCandidate : signalingParameters.iceCandidates) {
                    peerConnectionClient.addRemoteIceCandidate(iceCandidate);
                }
            }
            if (pendingRemoteCandidates != null && pendingRemoteCandidates.size() > 0) {
                for (IceCandidate iceCandidate : pendingRemoteCandidates) {
                    peerConnectionClient.addRemoteIceCandidate(iceCandidate);
                }
            }
            if (pendingRemovedCandidates != null && pendingRemovedCandidates.length > 0) {
                peerConnectionClient.removeRemoteIceCandidates(pendingRemovedCandidates);
            }
        }
    }

    /**
     * controls for video
     * call switchCamera() to toggle front/back camera
     */
    public void switchCamera() {
        Logger.debug(TAG, "switchCamera()");
        if (peerConnectionClient != null) {
            peerConnectionClient.switchCamera();
        }
    }

    /**
     * Microphone toggle
     */
    public boolean onToggleMicMute() {
        Logger.debug(TAG, "onToggleMicMute()");
        if (peerConnectionClient != null) {
            // Toggles only when a client exists. The return value is the current mic state, which
            // stays true by default when no client exists yet.
            micEnabled = !micEnabled;
            peerConnectionClient.setAudioEnabled(micEnabled);
        }
        return micEnabled;
    }

    /**
     * 切换扬声器
     */
    public boolean toggleSpeaker() {
        // Returns false without an audio manager, and while a wired headset or bluetooth is
        // active. Otherwise it moves speaker to earpiece and any other device to speaker, and
        // returns the router's result.
        if (audioManager == null) {
            return false;
        }
        Logger.debug(TAG, "onMicSpeaker()");
        AudioRouter.AudioDevice audioDevice = audioManager.getSelectedAudioDevice();
        if (audioDevice == AudioRouter.AudioDevice.WIRED_HEADSET) {
            // change to speaker when using wired headset is forbidden
            return false;
        }
        if (audioDevice == AudioRouter.AudioDevice.BLUETOOTH) {
            // change to speaker when using bluetooth is forbidden
            return false;
        }
        AudioRouter.AudioDevice nextAudioMode = AudioRouter.AudioDevice.SPEAKER_PHONE;
        if (audioDevice == nextAudioMode) {
            nextAudioMode = AudioRouter.AudioDevice.EARPIECE;
        }
        // For example, with the earpiece active the next device is the speaker. With the speaker
        // active it is the earpiece.
        return audioManager.setAudioDevice(nextAudioMode);
    }

    /**
     * Tells the peer with a "video" or "audio" message and changes local video to match.
     * renderVideo is updated even when neither client exists.
     */
    public void onVideoEnabled(boolean videoEnabled) {
        this.renderVideo = videoEnabled;
        Logger.debug(TAG, "onVideoEnabled() , renderVideo = [" + this.renderVideo + "]");
        if (roomClient != null) {
            HashMap<String, String> msg = new HashMap<>();
            msg.put("type", videoEnabled ? "video" : "audio");
            roomClient.sendMessage(msg);
        }

        if (peerConnectionClient != null) {
            peerConnectionClient.setVideoEnabled(videoEnabled);
        }
    }

    /**
     * Enable the use of the camera
     *
     * @param enabled
     */
    public void setCameraEnable(boolean enabled) {
        Logger.debug(TAG, "setCameraEnable() , enable = [" + enabled + "]");
        if (peerConnectionClient != null) {
            peerConnectionClient.setCameraEnable(enabled);
        }
    }

    public void sendTransmitMessage(String message) {
        Logger.debug(TAG, "sendTransmitMessage() , content = [" + message + "]");
        // Ignored until the room is joined. A null or empty message is sent as an empty content
        // string.
        if (!connectedToRoom) {
            return;
        }
        if (roomClient != null) {
            HashMap<String, String> msg = new HashMap<>();
            msg.put("type", "transmit");
            msg.put("content", TextUtils.isEmpty(message) ? "" : message);
            roomClient.sendMessage(msg);
        }
    }

    public void pause() {
        Logger.debug(TAG, "pause()");
        if (peerConnectionClient != null) {
            peerConnectionClient.pause();
        }
    }

    public void resume() {
        Logger.debug(TAG, "resume()");
        if (peerConnectionClient != null) {
            peerConnectionClient.resume();
        }
    }

    // region PeerConnection Stats

    /**
     * report bandwidth state changes to the status callback
     *
     * @param stats
     */
    private void updateBandwidthState(StatsReport stats) {
        // Hysteresis at 100000. For example, 80000 moves 4001 to 4002 and notifies once, a later
        // 70000 changes nothing, and 150000 moves back to 4001. Zero or negative values leave the
        // state unchanged.
        for (StatsReport.Value value : stats.values) {
            if (value.name.equals("googAvailableSendBandwidth")) {
                int bandWidth = Integer.valueOf(value.value);
                if (bandWidth < 100000 && bandWidth > 0) { // 100kbps threshold
                    if (bandwidthState == 4001) {
                        bandwidthState = 4002;
                        if (statusCallback != null) {
                            statusCallback.onNetworkAndFrameRateStats(bandwidthState);
                        }
                    }
                } else if (bandWidth >= 100000) {
                    if (bandwidthState == 4002) {
                        bandwidthState = 4001;
                        if (statusCallback != null) {
                            statusCallback.onNetworkAndFrameRateStats(bandwidthState);
                        }
                    }
                }
            }
        }
    }

    /**
     * Update PeerConnection type , e.g. p2p or relay
     */
    private void updatePeerConnectionType(StatsReport stat) {
        // Values are read in order, and the scan ends at the first value seen while the pair is
        // not marked active. So googActiveConnection set to "true" must come before
        // googRemoteCandidateType for the type to be read.
        boolean isActive = false;
        for (StatsReport.Value value : stat.values) {
            if (value.name.equals("googActiveConnection")) {
                isActive = value.value.equals("true");
            }
            if (!isActive) {
                break;
            }
            if (!value.name.equals("googRemoteCandidateType")) {
                continue;
            }
            if (!TextUtils.isEmpty(value.value) && isActive) {
                boolean isFirstConnected = peerConnectionType.equals("0");
                // A "relay" remote candidate gives "2" and any other non-empty type gives "1". The
                // tracking event fires only on the change from "0".
                peerConnectionType = value.value.equals("relay") ? "2" : "1";
                if (isFirstConnected) {
                    EventTracker.getInstance().reportEvent("0", isOutgoing ? "4009" : "4109");
                }
                Logger.systemLogd(TAG, "updatePeerConnectionType() , peerConnectionType = [" + value.value + "]");
            }
            break;
        }
    }

    /**
     * frameRate threshold only less than 15fps
     *
     * @param stats
     */
    private void updateFrameRateState(StatsReport stats) {
        // Hysteresis at 15 fps. For example, 12 moves 4003 to 4004 and notifies once, and 20 moves
        // back to 4003. A reported 0 leaves the state unchanged.
        for (StatsReport.Value value : stats.values) {
            if (value.name.equals("googFrameRateSent")) {
                int frameRate = Integer.valueOf(value.value);
                if (frameRate > 0 && frameRate < 15) {
                    if (frameRateState == 4003) {
                        frameRateState = 4004;
                        if (statusCallback != null) {
                            statusCallback.onNetworkAndFrameRateStats(frameRateState);
                        }
                    }
                } else if (frameRate >= 15) {
                    if (frameRateState == 4004) {
                        frameRateState = 4003;
                        if (statusCallback != null) {
                            statusCallback.onNetworkAndFrameRateStats(frameRateState);
                        }
                    }
                }
            }
        }
    }
    // endregion

    /**
     * override Interface CallbackMethods { RoomClientEvents }
     */
    @Override
    public void onConnectedToRoom(final RoomClient.SignalingParameters params) {
        // The flag and parameters are stored on the calling thread. The peer connection is not
        // created here, but waits for onConnectedToRoomInternal.
        connectedToRoom = true;
        Logger.debug(TAG, "onConnectedToRoom() , isConnectedToRoom = " +
                "[" + connectedToRoom + "] , params = [" + params + "]");
        signalingParameters = params;
        // The result callback is posted to the main thread, and useJoinCallback chooses between
        // the join and enter callbacks.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (useJoinCallback) {
                    if (joinRoomCallback != null) {
                        joinRoomCallback.onJoinRoomSuccess(signalingParameters.roomInfo);
                    }
                } else {
                    // 兼容旧的接口，enterRoom
                    if (enterRoomCallback != null) {
                        enterRoomCallback.onConnectedRoom();
                    }
                }
            }
        });
    }

    @Override
    public void onRemoteDescription(final boolean isFirstAnswer, final SessionDescription sdp) {
        Logger.debug(TAG, "onRemoteDescription() , firstAnswer = [" + isFirstAnswer + "], sdp = [" + sdp + "]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final long delta = System.currentTimeMillis() - connectStartTime;
                if (peerConnectionClient == null) {
                    Logger.debug(TAG, "onRemoteDescription() , peerConnectionClient non-initilized");
                    // Only the latest description is kept while no client exists.
                    // onConnectedToRoomInternal applies it later for a receiver.
                    pendingRemoteSdp = sdp;
                    return;
                }
                // While ringing, the next description only updates the existing remote description
                // and ends ringing, with no new answer. For example, a first answer sets ringing
                // and is applied normally, and the next description goes through this update path.
                if (isRinging) {
                    // offer-answer = call-ringtone
                    peerConnectionClient.updateRemoteDescription(sdp);
                    isRinging = false;
                    return;
                }
                // Only a first answer starts ringing. Later descriptions leave isRinging as it is.
                if (isFirstAnswer) {
                    isRinging = isFirstAnswer;
                }
                peerConnectionClient.setRemoteDescription(sdp);
                // A receiver creates an answer for every description applied here.
                if (!signalingParameters.initiator) {
                    Logger.debug(TAG, "onRemoteDescription() , Creating ANSWER...");
                    peerConnectionClient.createAnswer();
                }
            }
        });
    }

    @Override
    public void onRemoteIceCandidate(final IceCandidate candidate) {
        Logger.debug(TAG, "onRemoteIceCandidate() , peerConnectionClient 是否初始化 = [" + (peerConnectionClient == null) + "]");
        // This check runs on the calling thread, not the main handler. Candidates arriving before
        // the client exists are buffered in arrival order and replayed by
        // onConnectedToRoomInternal.
        if (peerConnectionClient == null) {
            if (pendingRemoteCandidates == null) {
                pendingRemoteCandidates = new ArrayList<IceCandidate>();
            }
            pendingRemoteCandidates.add(candidate);
            Logger.debug(TAG, "onRemoteIceCandidate() , " +
                    "addIceCandidates.size = [" + pendingRemoteCandidates.size() + "]");
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                peerConnectionClient.addRemoteIceCandidate(candidate);
            }
        });
    }

    @Override
    public void onRemoteIceCandidatesRemoved(final IceCandidate[] candidates) {
        // Checked on the calling thread like remote candidates. Only the latest batch is buffered,
        // because each batch replaces the array.
        if (peerConnectionClient == null) {
            Logger.debug(TAG, "onRemoteIceCandidatesRemoved() , peerConnectionClient non-initialized");
            if (pendingRemovedCandidates == null) {
                pendingRemovedCandidates = new IceCandidate[candidates.length];
            }
            pendingRemovedCandidates = candidates;
            Logger.debug(TAG, "onRemoteIceCandidatesRemoved() , " +
                    "removeIceCandidates.size = [" + pendingRemovedCandidates.length + "]");
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                peerConnectionClient.removeRemoteIceCandidates(candidates);
            }
        });
    }

    @Override
    public void onChannelClose() {
        Logger.debug(TAG, "onChannelClose()");
        // A reconnect is attempted only after ICE has connected, one second after the channel
        // closes. A disconnect in the meantime cancels it.
        if (iceConnected && roomClient != null) { // channel exception
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    roomClient.reconnectToRoom();
                }
            }, 1000);
        }
    }

    @Override
    public void onTransmitMessage(final String message) {
        Logger.debug(TAG, "onTransmitMessage() , message = [" + message + "]");
        // Forwarded on the main thread. A null status callback drops the message.
        mainHandler.post(new Runnable() {
            public void run() {
                if (statusCallback != null) {
                    statusCallback.onReceivedTransmitMessage(message);
                }
            }
        });
    }

    @Override
    public void onServerInfoMessage(final String message) {
        Logger.debug(TAG, "onServerInfoMessage() , message = [" + message + "]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (statusCallback != null) {
                    statusCallback.onReceivedServerInfoMessage(message);
                }
            }
        });
    }

    /**
     * send | initiator => offer-sdp | receiver => answer-sdp
     */
    @Override
    public void onLocalDescription(final SessionDescription sdp) {
        // An initiator sends its description as an offer and a receiver sends it as an answer.
        // Nothing is sent after disconnect has cleared the room client.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (roomClient != null) {
                    if (signalingParameters.initiator) {
                        roomClient.sendOfferSdp(sdp); // client send offerSdp
                    } else {
                        roomClient.sendAnswerSdp(sdp); // client send answerSdp
                    }
                }
            }
        });
    }

    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        // Local candidates are forwarded in the order they are posted, and dropped once the room
        // client is gone.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (roomClient != null) {
                    roomClient.sendLocalIceCandidate(candidate);
                }
            }
        });
    }

    @Override
    public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (roomClient != null) {
                    roomClient.sendRemoveCandidates(candidates);
                }
            }
        });
    }

    @Override
    public void onIceConnected() {
        Logger.debug(TAG, "onIceConnected()");
        // The handler's message 100 moves ICE handling onto the main thread.
        mainHandler.sendEmptyMessage(100);
    }

    @Override
    public void onPeerConnectionClosed() {
        Logger.debug(TAG, "onPeerConnectionClosed()");
    }

    @Override
    public void onPeerConnectionStatsReady(final StatsReport[] reports) {
        // Empty or null batches are ignored before anything is posted.
        if (reports == null || reports.length == 0) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Stats are ignored after an error and before ICE connects, which also keeps the
                // byte counters, created in onCallConnected, from being read before they exist.
                if (!errorOccurred && iceConnected) {
                    long videoBytesSent = 0L;
                    long videoBytesReceived = 0L;
                    long audioBytesSent = 0L;
                    long audioBytesReceived = 0L;
                    for (StatsReport stat : reports) {
                        Logger.trace(TAG, "onPeerConnectionStatsReady() stats = [" + stat.toString() + "]");
                        // The bandwidth estimate is read from the report with this id, and frame
                        // rate only from sending ssrc reports.
                        if (stat.id.equals("bweforvideo")) {
                            updateBandwidthState(stat);
                        }
                        if (stat.type.equals("ssrc") && stat.id.contains("ssrc") && stat.id.contains("send")) {
                            updateFrameRateState(stat);
                        }
                        if (stat.type.equals("googCandidatePair")) {
                            updatePeerConnectionType(stat);
                        }

                        // Byte totals come from the JSON form of ssrc reports: bytesSent from send
                        // reports and bytesReceived from recv reports, split by mediaType. If
                        // several reports share a media type, the last one wins.
                        if (stat.type.equals("ssrc") && stat.id.contains("ssrc")) {
                            try {
                                JSONObject jsonObj = new JSONObject(stat.toJson());
                                if (stat.id.contains("send")) {
                                    if (jsonObj.has("values")) {
                                        JSONObject values = jsonObj.getJSONObject("values");
                                        if (values.has("mediaType")) {
                                            String mediaType = (String) values.opt("mediaType");
                                            if (mediaType.equals("video")) {
                                                videoBytesSent = values.getLong("bytesSent");
                                            } else if (mediaType.equals("audio")) {
                                                audioBytesSent = values.getLong("bytesSent");
                                            }
                                        }
                                    }
                                } else if (stat.id.contains("recv")) { // recv
                                    if (jsonObj.has("values")) {
                                        JSONObject values = jsonObj.getJSONObject("values");
                                        if (values.has("mediaType")) {
                                            String mediaType = (String) values.opt("mediaType");
                                            if (mediaType.equals("video")) {
                                                videoBytesReceived = values.getLong("bytesReceived");
                                            } else if (mediaType.equals("audio")) {
                                                audioBytesReceived = values.getLong("bytesReceived");
                                            }
                                        }
                                    }
                                }

                            } catch (JSONException e) {
                                Log.d(WRTCSession.TAG, "run() e = " + e.toString());
                                e.printStackTrace();
                            }
                        }

                    }
                    // 音频输入/输出电平
                    StatsReport.Value value;
                    // Each send or recv ssrc report contributes its first matching level value,
                    // and the last such report in the batch wins.
                    int audioInputLevel = 0;
                    int audioOutputLevel = 0;
                    for (StatsReport report : reports) {
                        if (TextUtils.equals(report.type, "ssrc") && !TextUtils.isEmpty(report.id)) {
                            if (report.id.contains("send")) {
                                for (int i = 0; i < report.values.length; i++) {
                                    value = report.values[i];
                                    if (TextUtils.equals(value.name, "audioInputLevel")) {
                                        audioInputLevel = Integer.valueOf(value.value);
                                        break;
                                    }
                                }
                            } else if (report.id.contains("recv")) {
                                for (int i = 0; i < report.values.length; i++) {
                                    value = report.values[i];
                                    if (TextUtils.equals(value.name, "audioOutputLevel")) {
                                        audioOutputLevel = Integer.valueOf(value.value);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    if (statusCallback != null) {
                        // The raw levels are divided by 1000 and mapped through audioLevelMap. For
                        // example, an input of 9100 gives index 9, which maps to 5.
                        statusCallback.onAudioLevelChanged(audioLevelMap[audioInputLevel / 1000], audioLevelMap[audioOutputLevel / 1000]);
                        // Bitrates are byte differences since the previous report times 8. For
                        // example, 125000 bytes now and 100000 before give 200000 bits. The
                        // counters are then updated for the next report.
                        final long videoSendBps = (videoBytesSent - videoStats.getSentBytes()) * 8L;
                        final long videoRecBps = (videoBytesReceived - videoStats.getReceivedBytes()) * 8L;
                        statusCallback.onVideoBitrateChanged(videoSendBps, videoRecBps);
                        videoStats.setSentBytes(videoBytesSent);
                        videoStats.setReceivedBytes(videoBytesReceived);
                        final long audioSendBps = (audioBytesSent - audioStats.getSentBytes()) * 8L;
                        final long audioRecBps = (audioBytesReceived - audioStats.getReceivedBytes()) * 8L;
                        statusCallback.onAudioBitrateChanged(audioSendBps, audioRecBps);
                        audioStats.setSentBytes(audioBytesSent);
                        audioStats.setReceivedBytes(audioBytesReceived);
                    }
                }
            }
        });
    }

    @Override
    public void onCmdChannelBye(final int msgcode, String addon) {
        Logger.debug(TAG, "onCmdChannelBye() , msgcode = [" + msgcode + "], addon = [" + addon + "]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                int room_status; // status of room packet
                // Codes 201 and 203 apply only to a receiver, and 202 and 204 only to an
                // initiator. For the other role they become -1. Codes 205 to 208 and 210 pass
                // through, and any other code becomes 209.
                switch (msgcode) {
                    case 201:
                        if (signalingParameters != null && !signalingParameters.initiator) {
                            room_status = 201;
                        } else {
                            room_status = -1;
                        }
                        break;
                    case 202:
                        if (signalingParameters != null && signalingParameters.initiator) {
                            EventTracker.getInstance().reportEvent("0", "4003");
                            room_status = 202;
                        } else {
                            room_status = -1;
                        }
                        break;
                    case 203:
                        if (signalingParameters != null && !signalingParameters.initiator) {
                            // The duration in seconds is computed from the stored start time, as
                            // in hangup.
                            callTimestamp = (System.currentTimeMillis() - callTimestamp) / 1000L;
                            EventTracker.getInstance().reportEvent("0", "4106");
                            room_status = 203;
                        } else {
                            room_status = -1;
                        }
                        break;
                    case 204:
                        if (signalingParameters != null && signalingParameters.initiator) {
                            callTimestamp = (System.currentTimeMillis() - callTimestamp) / 1000L;
                            EventTracker.getInstance().reportEvent("0", "4007");
                            room_status = 204;
                        } else {
                            room_status = -1;
                        }
                        break;
                    case 205:
                        EventTracker.getInstance().reportEvent("0", !isOutgoing ? "4108" : "4008");
                        room_status = 205;
                        break;
                    case 206:
                        EventTracker.getInstance().reportEvent("0", !isOutgoing ? "4108" : "4008");
                        room_status = 206;
                        break;
                    case 207:
                        if (signalingParameters != null && signalingParameters.initiator) {
                            EventTracker.getInstance().reportEvent("0", "4004");
                        }
                        room_status = 207;
                        break;
                    case 208:
                        if (signalingParameters != null && signalingParameters.initiator) {
                            EventTracker.getInstance().reportEvent("0", "4005");
                        }
                        room_status = 208;
                        break;
                    case 210:
                        EventTracker.getInstance().reportEvent("0", isOutgoing ? "4005" : "4105");
                        room_status = 210;
                        break;
                    default:
                        EventTracker.getInstance().reportEvent("0", isOutgoing ? "4005" : "4105");
                        room_status = 209;
                        break;
                }
                // The session is torn down before the status is reported, so the callback sees a
                // closed session.
                disconnect();
                onRoomStatus(room_status, addon);
            }
        });
    }

    /**
     * 客户端之间通知对方的状态改变与角色操作
     */
    @Override
    public void onCmdChannelExtend(final int msgcode, String addon) {
        Logger.debug(TAG, "onCmdChannelExtend() , msgcode = [" + msgcode + "], addon = [" + addon + "]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                int room_status; // status of room packet
                // Only 301 is mapped to a tracking event and status. Any other code is reported as
                // -1, with no teardown.
                switch (msgcode) {
                    case 301:
                        EventTracker.getInstance().reportEvent("0", "4011");
                        room_status = 301;
                        break;
                    default:
                        room_status = -1;
                        break;
                }
                onRoomStatus(room_status, addon);
            }
        });
    }

    /**
     * channel connection | WebsocketClient Error
     *
     * @param description
     */
    @Override
    public void onChannelError(final String description) {
        Logger.error(TAG, "onChannelError() , description = [" + description + "]");
        // Channel errors become status 2001, with no bye message because no msgcode is given.
        reportError(2001, null, description);
    }

    /**
     * 连接房间失败
     *
     * @param errcode
     * @param description
     */
    @Override
    public void onJoinRoomError(int errcode, final String description) {
        Logger.error(TAG, "onJoinRoomError() , errcode = [" + errcode + "], description = [" + description + "]");
        final int errCodeCall = errcode;
        // The failure is posted to the main thread and sent to the callback that useJoinCallback
        // selects, after the error event is recorded.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                EventTracker.getInstance().reportEvent("0", isOutgoing ? "4005" : "4105");
                if (useJoinCallback) {
                    if (joinRoomCallback != null) {
                        joinRoomCallback.onJoinRoomFail(errCodeCall, description);
                    }
                } else {
                    if (enterRoomCallback != null) {
                        enterRoomCallback.onJoinToRoomError(errCodeCall, description);
                    }
                }
            }
        });
    }

    @Override
    public void onCmdMessage(final String message, final int msgcode, final String addon) {
        // Code -1 is not logged, but the message is still handled.
        if (msgcode != -1) {
            Logger.debug(TAG, "onCmdMessage() , message = [" + message + "], msgcode = [" + msgcode + "]" +
                    ", addon = [" + addon + "]");
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                int stage;
                // The message text chooses a stage: "fulled" carries codes 101 to 104, "audio" and
                // "video" switch local video, and "keepalive" is echoed back. Unknown texts are
                // ignored.
                switch (message) {
                    case "audio":
                        stage = 1;
                        break;
                    case "video":
                        stage = 2;
                        break;
                    case "fulled":
                        stage = 0;
                        break;
                    case "keepalive":
                        stage = 3;
                        break;
                    default:
                        stage = -1;
                        break;
                }
                int room_status;
                switch (stage) {
                    case 0:
                        // Every "fulled" message updates this time, so the first-frame delay is
                        // measured from the latest one.
                        lastMessageTime = System.currentTimeMillis();
                        switch (msgcode) {
                            case 101:
                                onRoomStatus(101, addon);
                                break;
                            case 102:
                                EventTracker.getInstance().reportEvent("0", "4010");
                                onRoomStatus(102, addon);
                                // Code 102 marks the call accepted with video unchanged. Code 104
                                // below first turns video off and routes audio to the earpiece.
                                accepted = true;
                                onCallConnected();
                                break;
                            case 103:
                                onRoomStatus(103, addon);
                                break;
                            case 104:
                                EventTracker.getInstance().reportEvent("0", "4010");
                                if (peerConnectionClient != null) {
                                    peerConnectionClient.setVideoEnabled(false);
                                }
                                renderVideo = false;
                                setAudioModeToEarpiece();
                                onRoomStatus(104, addon);
                                accepted = true;
                                onCallConnected();
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1: // audio stage
                        if (peerConnectionClient != null) {
                            peerConnectionClient.setVideoEnabled(false);
                        }
                        room_status = 1001;
                        onRoomStatus(room_status, addon);
                        break;
                    case 2: // video stage
                        if (peerConnectionClient != null) {
                            peerConnectionClient.setVideoEnabled(true);
                        }
                        onRoomStatus(1002, addon);
                        break;
                    // The keepalive is answered with a keepalive message, and status 1000 is
                    // forwarded without being logged.
                    case 3: // keepalive
                        if (roomClient != null) {
                            Map<String, String> msg = new HashMap<>();
                            msg.put("type", "keepalive");
                            roomClient.sendMessage(msg);
                        }
                        onRoomStatus(1000, addon);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void onPeerConnectionError(String msgcode, String description) {
        // Peer connection errors become status 2002 and pass their msgcode, so a bye is sent when
        // the code is non-empty.
        reportError(2002, msgcode, description);
    }

    @Override
    public void onCameraError(String errorDescription) {
        Logger.debug(TAG, "onCameraError() , description = [" + errorDescription + "]");
        // Camera errors become status 2004 with msgcode "4", which always sends a bye, and also
        // record a separate event.
        reportError(2004, "4", errorDescription);
        EventTracker.getInstance().reportEvent("1", "10401");
    }

    /**
     * Loads the library through ReLinker with a logger that discards its output. The listener
     * updates the shared flag, and the return value is the flag as it stands when loadLibrary
     * returns.
     */
    private boolean loadNativeLibrary(Context context) {
        ReLinker.log(new ReLinker.Logger() {
            @Override
            public void log(String message) {
            }
        }).loadLibrary(context, "wrtc_so", String.valueOf(1), new ReLinker.LoadListener() {
            @Override
            public void success() {
                Logger.debug(TAG, "loadLibrary()->success()");
                nativeLibLoaded = true;
                CodecSettings.setNativeAudio(appContext, nativeLibLoaded, true);
            }

            @Override
            public void failure(String errorMsg, Throwable t) {
                Logger.error(TAG, "loadLibrary()->failure() , errorMsg = [" + errorMsg + "]");
                nativeLibLoaded = false;
            }
        });
        return nativeLibLoaded;
    }

    /**
     * Read only when ICE connects, so it must be set before that point to take effect for the
     * call.
     */
    public void enableDataStats(boolean enabled) {
        dataStatsEnabled = enabled;
    }
}
