/*
 * Runs at most one audio, video or IP call at a time for the host app, as a process-wide singleton
 * over WRTCContext. Outgoing calls enter through startCall, which initializes the SDK, builds a
 * State and opens WRTCRoomActivity; requestRoom and joinRoom then get and join a room. Incoming
 * commands arrive through onReceiveWRTCCommand and either join the room or answer busy when
 * another room is active. SDK events reach WRTCContextStatusCallback, which changes the shared
 * state and forwards events to the StateSubscriber and SessionStateSubscriber, while
 * TimeCountHandler on the main looper counts call seconds and runs two timeouts. Each path that
 * ends the current call reaches cleanupSession, which reports the result to the WRTCListener and
 * clears state, so a null state means no call is active.
 */
package com.dortefen.android.wrtckit.controller;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.dortefen.android.wrtckit.R;
import com.dortefen.android.wrtckit.WRTCRoomActivity;
import com.dortefen.android.wrtckit.api.ImageLoaderProvider;
import com.dortefen.android.wrtckit.api.PidRequestProvider;
import com.dortefen.android.wrtckit.api.UserInfoRequestProvider;
import com.dortefen.android.wrtckit.api.WRTCListener;
import com.dortefen.android.wrtckit.api.WRTCLogCallBack;
import com.dortefen.android.wrtckit.command.WRTCCallCommand;
import com.dortefen.android.wrtckit.command.WRTCCommand;
import com.dortefen.android.wrtckit.command.WRTCEventCommand;
import com.dortefen.android.wrtckit.command.WRTCIPCallCommand;
import com.dortefen.android.wrtckit.command.WRTCRunningModeCommand;
import com.dortefen.android.wrtckit.model.State;
import com.dortefen.android.wrtckit.model.WRTCCallInfo;
import com.dortefen.android.wrtckit.util.AppLifeCycleHelper;
import com.dortefen.android.wrtckit.util.ToastUtil;
import com.dortefen.android.wrtckit.util.WRTCEnvi;
import com.dortefen.android.wrtckit.util.WRTCExecutorUtil;
import com.dortefen.android.wrtckit.util.WRTCNetworkUtil;
import com.dortefen.wrtc.api.OnEnterRoomCallback;
import com.dortefen.wrtc.api.OnRequestRoomCallback;
import com.dortefen.wrtc.api.WRTCContext;
import com.dortefen.wrtc.util.WRTCUtils;

import java.util.HashMap;
import java.util.Map;

import org.wrtc.SurfaceViewRenderer;

/**
 * Implements three callbacks on one object: pid results from PidRequestProvider (onGetPid),
 * start-call results from the WRTCListener (onStartCall), and foreground/background changes from
 * AppLifeCycleHelper, which the private constructor registers. Most public methods return early
 * when state is null, so they are safe to call between calls and simply do nothing then.
 */
public class WRTCManager implements WRTCListener.OnStartCallBack, PidRequestProvider.GetPidListener,
        AppLifeCycleHelper.AppStatusChangeListener {

    // please use getInstance() to obtain the object instance.
    private static volatile WRTCManager instance;

    /**
     * Must be set through setWRTCServeURL before init or startCall; initSdk refuses to initialize
     * anything while it is null or empty.
     */
    private String serveUrl;
    /**
     * Optional; initSdk forwards it to WRTCContext only when it is non-empty.
     */
    private String reportUrl;
    /**
     * Sent to the SDK as "im_appid" in initSdk's user info map; it is passed through as is, even
     * when null.
     */
    private String appId;
    /**
     * Sent to the SDK as "client_type" in initSdk's user info map, without any check.
     */
    private String clientType;
    /**
     * Last result of resizeVideoWindow, returned by getRatio; null until resizeVideoWindow has run
     * once.
     */
    private float[] ratio;
    /**
     * Without a provider, requestPid does nothing, so mixed calls never cache a pid and
     * switchToIPCall returns false.
     */
    private PidRequestProvider pidRequestProvider;
    /**
     * Receives call records, call-state updates and outgoing call and event commands; each use
     * checks for null, so while it is unset those reports are skipped without error.
     */
    private WRTCListener wrtcListener;
    /**
     * Used only by getUserInfoAsync; when null, requests are dropped and their callbacks never
     * run.
     */
    private UserInfoRequestProvider userInfoRequestProvider;
    /**
     * Used only by loadImage; when null, image requests are dropped and their listeners never run.
     */
    private ImageLoaderProvider imageLoaderProvider;

    private static final String TAG = "WRTCManager";

    /**
     * timer
     */
    private TimeCountHandler timeCountHandler;

    /**
     * requestRoomInfo retry count
     */
    private int retryCount;

    /**
     * record call duration
     */
    private int chatSeconds;

    /**
     * sub state
     */
    private volatile State state;

    /**
     * sub state subscriber
     */
    private StateSubscriber stateSubscriber;

    /**
     * sub session state subscriber
     */
    private SessionStateSubscriber sessionStateSubscriber;

    /**
     * pid obtained from the pid provider, keyed by callee id
     */
    private Pair<String, String> pidPair;


    /**
     * Private so that getInstance is the only way to create the manager; the single instance is
     * registered once for app status changes, which onAppResume uses to reopen the call screen and
     * cancel the incoming-call notification.
     */
    private WRTCManager() {
        AppLifeCycleHelper.regAppStatusChangeListener(this);
    }

    /**
     * double-check && volatile && sync : singlton
     *
     * @return WRTCManager
     */
    public static WRTCManager getInstance() {
        // The first unlocked check avoids taking the class lock once the instance exists; the
        // second check inside the lock stops two threads that both saw null from each creating a
        // manager.
        if (null == instance) {
            synchronized (WRTCManager.class) {
                if (null == instance) {
                    instance = new WRTCManager();
                }
            }
        }
        return instance;
    }

    /**
     * When you need to set an IM logger , call this interface.
     **/
    public void setLoggingListener() {
        // Routes every SDK log line to Logcat under the tag "WChat"; structured log event maps are
        // received and discarded.
        WRTCContext.getInstance().setLoggingListener(new WRTCLogCallBack() {
            @Override
            public void onLogCallBack(String log) {
                Log.d("WChat", log);
            }

            @Override
            public void onLogEventCallBack(Map<String, String> logvaluemap) {
            }
        });
    }

    /**
     * When you need to use the IPCall，call this interface
     *
     * @param provider PidRequestProvider
     */
    public void setPidRequestProvider(PidRequestProvider provider) {
        this.pidRequestProvider = provider;
    }

    /**
     * The listener also receives the OnStartCallBack (this manager) in joinRoom, and its answer
     * comes back through onStartCall.
     */
    public void setWRTCListener(WRTCListener wrtcListener) {
        this.wrtcListener = wrtcListener;
    }

    public void setUserInfoRequestProvider(UserInfoRequestProvider userInfoRequestProvider) {
        this.userInfoRequestProvider = userInfoRequestProvider;
    }

    /**
     * Returns without calling getUserInfoCb when no provider is set, so a caller waiting on the
     * callback gets no reply in that case.
     */
    public void getUserInfoAsync(String selfId, int selfSource, String otherId, int otherSource, String shoppingId, int shoppingSource, UserInfoRequestProvider.GetUserInfoCb getUserInfoCb) {
        if (null == userInfoRequestProvider) {
            return;
        }
        userInfoRequestProvider.requestUserInfoAsync(selfId, selfSource, otherId, otherSource, shoppingId, shoppingSource, getUserInfoCb);
    }

    /**
     * When you need to show the state on your activity or fragment， call this interface，and remember release when the activity or fragment destoryed
     *
     * @param subscriber StateSubscriber
     */
    public void setWRTCStateSubscriber(StateSubscriber subscriber) {
        // Only one subscriber is held, so this replaces any earlier one; cleanupSession also
        // clears it at the end of every call, so a screen must subscribe again for each new call.
        stateSubscriber = subscriber;
    }

    /**
     * Remember release when the activity or fragment destoryed
     *
     * @param subscriber StateSubscriber
     */
    public void release(StateSubscriber subscriber) {
        // Compares by identity, so a screen being destroyed cannot clear a newer subscriber that
        // has already replaced it.
        if (stateSubscriber == subscriber) {
            stateSubscriber = null;
        }
    }

    /**
     * When you need to show a float ui on your application， call this interface , and remember release when you application exit
     *
     * @param subscriber SessionStateSubscriber
     */
    public void setSessionStateSubscriber(SessionStateSubscriber subscriber) {
        sessionStateSubscriber = subscriber;
    }

    /**
     * Remember release when you application exit
     */
    public void releaseSessionStateSubScriber() {
        // Unlike stateSubscriber, this subscriber is not cleared by cleanupSession and stays set
        // across calls until this method runs.
        sessionStateSubscriber = null;
    }

    /**
     * Whether the current state subscriber is the floating view
     *
     * @return true or false
     */
    public boolean isFloatingViewOn() {
        // False when no subscriber is set, since instanceof is false for null.
        return stateSubscriber instanceof FloatingViewController;
    }


    /**
     * call this method , before any other api of WRTCManager
     *
     * @param imToken  cat's token
     * @param userId   sender id
     * @param source   sender source
     * @param deviceId device id
     */
    public void init(String imToken, String userId, int source, String deviceId, Context context) {
        // initSdk does nothing while serveUrl is empty, so setWRTCServeURL must be called first or
        // the SDK stays uninitialized.
        initSdk(context, imToken, userId, source, deviceId);
    }

    /**
     * imToken and deviceId need be provided from wchat, please take good care of them.
     *
     * @param imToken      cat's token
     * @param deviceId     device id
     * @param context      application context
     * @param callCommand  bussiness entity contain userid , source , roomid , shopid , type etc
     */
    public void startCall(String imToken, String deviceId, Context context,
                          WRTCCallCommand callCommand) {
        // The sender id and source used for SDK login come from callCommand, because startCallFlow
        // passes them to init before any call state exists.
        startCallFlow(context, imToken, deviceId, callCommand);
    }

    /**
     * callType is ignored; the call behaves exactly like the overload without it.
     */
    @Deprecated
    public void init(String imToken, String userId, int source, String deviceId, int callType, Context context) {
        initSdk(context, imToken, userId, source, deviceId);
    }

    /**
     * callType is ignored here as well; the call type comes from callCommand.callType through
     * initState.
     */
    @Deprecated
    public void startCall(String imToken, String deviceId, int callType, Context context,
                          WRTCCallCommand callCommand) {
        startCallFlow(context, imToken, deviceId, callCommand);
    }

    /**
     * Per-call UI events; the manager keeps at most one subscriber, and after onFinishedWithState
     * it drops it, so no further events arrive for that call.
     */
    public interface StateSubscriber {

        /**
         * Receives state.networkStatus: 0 after SDK status 4001, 1 after 4002, and the earlier
         * value again for any other status.
         */
        void onNetworkStats(int netStatCode);

        /**
         * mode is 1 to 4 for SDK audio modes 3001 to 3004, and 0 for any other value.
         */
        void onAudioModeChanged(int mode);

        /**
         * Called once per second from the main looper while the call is connected, with the
         * running count that later becomes state.duration.
         */
        void onChatTimeChanged(int chatSeconds);

        /**
         * Sent only for a "freecall" that is not mixed, when the pid request returns code 50013;
         * the call stays open.
         */
        void onCalleeNoPhoneNumber();

        void onVideoConnected();

        void onAudioConnected();

        void onVideoInvitingSwitchToAudioInvitingRemote();

        void onVideoConnectedSwitchToAudioConnectedRemote();

        void onVideoInvitingSwitchToAudioConnectedRemote();

        void onSwitchUI();

        /**
         * The state passed in is still filled; the manager sets its own reference to null right
         * after all subscribers return.
         */
        void onFinishedWithState(State state);

        /**
         * Passes on the renderer and size from the SDK's didChangeVideoSize without change.
         */
        void onDidChangeVideoSize(SurfaceViewRenderer renderer, int width, int height);

        /**
         * Receives state.isCameraSwitched, which switchCamera flips before each call.
         */
        void onCameraSwitch(boolean isUseFrontCamera);

        void onVideoConnectedSwitchToAudioConnectedLocal();

        void onVideoInvitingSwitchToAudioInvitingLocal();

        /**
         * Fired when the SDK reports the ringtone call state; state.ringing is set first.
         */
        void onIPCallRingtone();

        /**
         * Fired only on the outgoing path, after joinRoom's room connection succeeds and the call
         * info has been sent to the listener.
         */
        void onJoinedToRoom();
    }

    /**
     * Covers a whole call: onStarted when media is first shown (audio connect, first video frame
     * or the 1-second video fallback) and onFinished from cleanupSession.
     */
    public interface SessionStateSubscriber {
        void onStarted();

        void onFinished();
    }

    /**
     * This method is for the host APP to call when the pid request finishes.
     *
     * @param code code 0 Success, request to proceed to the next step:  requestRoomInfo(pid);
     * @param msg msg code == error content
     * @param from callee id the pid was requested for
     * @param pid pid is empty when code! = 0
     */
    @Override
    public void onGetPid(final int code, final String msg, String from, final String pid) {
        // Pid results that arrive after the call has ended are ignored.
        if (null == state) {
            return;
        }

        final WRTCCallCommand callCommand = state.callCommand;

        // A result for a callee other than the current one, such as a late reply for an earlier
        // call, is dropped; callCommand.toId must be non-null here.
        if (!callCommand.toId.equals(from)) {
            return;
        }

        // For mixed calls the pid is only cached for a later switchToIPCall; failures are dropped
        // and the current call goes on unchanged.
        if (callCommand.isMixed) {
            if (code == 0) {
                pidPair = new Pair<>(from,pid);
            }
            return;
        }

        // Of the non-mixed calls, only a "freecall" goes on to request a room with the pid.
        if (!"freecall".equals(callCommand.callType)) {
            return;
        }

        // Success requests a room and then joins it with the pid added as "pid" in joinRoom's
        // parameters.
        if (code == 0) {
            requestRoom(pid);
        } else if (code == 50013) {
            // A 50013 result keeps the call open and only tells the subscriber, so the screen can
            // offer another choice.
            if (null == state) {
                return;
            }
            if (null != stateSubscriber) {
                stateSubscriber.onCalleeNoPhoneNumber();
            }
        } else {
            // Any other non-zero code ends the call through finishCall and shows msg as a toast.
            finishCall();
            ToastUtil.showToast(msg);
        }
    }

    /**
     * The provider answers later through onGetPid on this manager; without a provider nothing
     * happens and no answer arrives.
     */
    public void requestPid(String from) {
        if (null != pidRequestProvider) {
            pidRequestProvider.onRequestPid(from, this);
        }
    }

    @Override
    public void onStartCall(final int code, final String message, String roomId) {
        // Runs on the UI thread so the state changes below do not race with the UI-thread work in
        // startCallFlow.
        WRTCExecutorUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Discards results for a call that has ended or moved to a different room, since
                // requestRoom rewrites state.callCommand.roomId.
                if (null == state || null == state.callCommand ||
                        !TextUtils.equals(state.callCommand.roomId, roomId)) {
                    return;
                }

                // On failure the SDK call is cancelled and the call ends with status 6, counted as
                // a self action, with the listener's code and message kept for the record.
                if (code != 0) {
                    WRTCContext.getInstance().cancel(null);
                    state.statusCode = code;
                    state.message = message;
                    state.isSelfAction = true;
                    state.status = 6;
                    endSession();
                } else {
                    // On success the status becomes 8, the same as after accept, so the later
                    // COMMUNICATION event in onCallConnected moves it to 9 and starts the timer.
                    state.status = 8;
                    WRTCContext.getInstance().enableOnConnectedToRoomInternal();
                }
            }
        });
    }

    /**
     *
     * Call this method when you need to receive the call command. The host needs to determine whether you are currently on the phone.
     * if you are currently on the phone , you must call the busy(WRTCCallCommand callCommand) method to send the line,the packaging interface is the method.
     * If you are currently on the call, you can parse to the model WRTCCallCommand，then by comparing the roomId in the incoming message
     *  This client and the current call roomID to judge, the same as the state reconstruction flow, different state reject flow.
     *
     * @param callCommand WRTCCallCommand
     */
    public void onReceiveWRTCCommand(WRTCCommand callCommand) {
        // Null commands and command types other than the two below are ignored; getInstance()
        // returns this same singleton.
        if (callCommand != null) {
            if (callCommand instanceof WRTCCallCommand) {
                getInstance().handleCallCommand((WRTCCallCommand) callCommand);
            } else if (callCommand instanceof WRTCEventCommand) {
                getInstance().handleEventCommand((WRTCEventCommand) callCommand);
            }
        }
    }

    private void handleCallCommand(WRTCCallCommand callCommand) {
        try {
            Log.d(TAG, callCommand.toString());

            // IP call commands only write a local record; they never create or change state.
            if (callCommand instanceof WRTCIPCallCommand) {
                insertIPCallRecord((WRTCIPCallCommand) callCommand);
                return;
            }

            // idle
            if (null == state) {
                // A new status callback is installed for each incoming call so SDK events land in
                // this manager.
                WRTCContext.getInstance().setWRTCCallback(new WRTCContextStatusCallback());

                resetRoom(callCommand.roomId);

                // One-element array so the anonymous callbacks can set a flag that the waiting
                // code below reads; the flag stops the wait when a callback has already run before
                // the lock is taken.
                final boolean[] joinDone = new boolean[1];
                final Map<String, String> params = new HashMap<String, String>();
                // Commands whose sender source is 9999 join with kfId and kfSource as the caller
                // instead of the sender.
                if (callCommand.getSenderSource() == 9999) {
                    params.put("fromId", callCommand.kfId);
                    params.put("fromSource", String.valueOf(callCommand.kfSource));
                } else {
                    params.put("fromId", callCommand.getSenderId());
                    params.put("fromSource", String.valueOf(callCommand.getSenderSource()));
                }
                params.put("toId", callCommand.getToId());
                params.put("toSource", String.valueOf(callCommand.getToSource()));
                // bs_para carries callCommand.extend, the same value joinRoom sends on the
                // outgoing path.
                params.put("bs_para", callCommand.extend);

                WRTCContext.getInstance().joinToRoom(false, new OnEnterRoomCallback() {
                    @Override
                    public void onConnectedRoom() {
                        // The foreground service is started before the call screen, and on API 26
                        // and later it must be started with startForegroundService.
                        Intent intent = new Intent(WRTCEnvi.context, ChattingForegroundService.class);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            WRTCEnvi.context.startForegroundService(intent);
                        } else {
                            WRTCEnvi.context.startService(intent);
                        }

                        // Creates state with status 7 and isInitiator from the command; this is
                        // where an incoming call stops being idle.
                        getInstance().initState(callCommand);
                        requestAudioFocus();
                        Intent it = new Intent(WRTCEnvi.context, WRTCRoomActivity.class);
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // In the foreground the call screen opens directly; otherwise a
                        // high-priority notification with a full-screen intent opens the same
                        // activity.
                        if (WRTCEnvi.appIsForeground()) {
                            WRTCEnvi.context.startActivity(it);
                        } else {
                            showIncomingNotification(callCommand);
                        }

                        // For mixed calls the other side is told through a running-mode event with
                        // mode 1; fromId/fromSource are this side's toId/toSource, and the cached
                        // fields carry the original sender and isInitiator.
                        if (callCommand.isMixed && null != wrtcListener) {
                            WRTCRunningModeCommand eventCommand = new WRTCRunningModeCommand();
                            eventCommand.runningMode = 1;
                            eventCommand.extend = callCommand.extend;
                            eventCommand.roomId = callCommand.roomId;
                            eventCommand.fromId = callCommand.toId;
                            eventCommand.fromSource = callCommand.toSource;
                            eventCommand.cachedName = callCommand.senderId;
                            eventCommand.cachedSource = callCommand.senderSource;
                            eventCommand.cachedFlag = callCommand.isInitiator;
                            eventCommand.eventType = "runningMode";
                            eventCommand.eventInfo = eventCommand.buildEventInfo();
                            wrtcListener.sendEventCommand(eventCommand);
                        }

                        // Sets the flag and wakes the waiting thread while holding the same
                        // monitor it waits on, so the notify cannot be missed.
                        synchronized (WRTCManager.this) {
                            joinDone[0] = true;
                            WRTCManager.this.notifyAll();
                        }
                    }

                    @Override
                    public void onJoinToRoomError(int code, String message) {
                        // The error state is local and never assigned to the field, so the manager
                        // stays idle; it is recorded with status 0 and the SDK error code.
                        State errorState = new State(callCommand.callType);
                        errorState.callCommand = callCommand;
                        errorState.isInitiator = false;
                        errorState.isSelfAction = false;
                        errorState.status = 0;
                        errorState.statusCode = code;

                        insertCallRecord(errorState);
                        updateCallState(errorState);

                        synchronized (WRTCManager.this) {
                            joinDone[0] = true;
                            WRTCManager.this.notifyAll();
                        }
                    }
                }, params);

                synchronized (WRTCManager.this) {
                    // Unless a callback has already run, blocks the calling thread for up to
                    // 30000 ms (30 s) until onConnectedRoom or onJoinToRoomError calls notifyAll
                    // on this manager. After the timeout it returns with no further handling.
                    if (!joinDone[0]) {
                        WRTCManager.this.wait(30000);
                    }
                }
            }
            // busy with another room
            else if (!TextUtils.equals(state.callCommand.roomId, callCommand.roomId)) {

                // A command for a room other than the active one gets a busy reply; a command for
                // the active room fits neither branch and is dropped. Unlike the idle path, the
                // sender here is always senderId, even for source 9999.
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromId", callCommand.getSenderId());
                params.put("fromSource", String.valueOf(callCommand.getSenderSource()));
                params.put("toId", callCommand.getToId());
                params.put("toSource", String.valueOf(callCommand.getToSource()));

                notifyBusy(callCommand.roomId, params);

                // The busy record (status 5, code 208) is inserted and reported but never stored
                // in state, so the current call is left alone.
                State busyState = new State(callCommand.callType);
                busyState.callCommand = callCommand;
                busyState.isInitiator = false;
                busyState.isSelfAction = false;
                busyState.status = 5;
                busyState.statusCode = 208;

                insertCallRecord(busyState);
                updateCallState(busyState);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void handleEventCommand(WRTCEventCommand eventCommand) {
        // Only running-mode events are handled; others, and any event that arrives while idle, are
        // ignored.
        if (eventCommand instanceof WRTCRunningModeCommand) {
            if (null == state) {
                return;
            }
            WRTCRunningModeCommand runningModeCommand = (WRTCRunningModeCommand) eventCommand;
            // mixedRunning is set only when the current call is mixed, the event names the same
            // room, and the mode equals RUNNING_MODE_FLAG.
            if (state.callCommand.isMixed
                    && TextUtils.equals(state.callCommand.roomId, runningModeCommand.roomId)
                    && runningModeCommand.runningMode == WRTCRunningModeCommand.RUNNING_MODE_FLAG) {
                state.mixedRunning = true;
            }
        }
    }

    private void showIncomingNotification(WRTCCallCommand callCommand) {
        // Channel id shared with the host app's message notifications; the channel is created with
        // high importance so the call alert can appear on screen.
        String channelId = "wchat_message";
        Intent it = new Intent(WRTCEnvi.context, WRTCRoomActivity.class);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every incoming
        // call; FLAG_IMMUTABLE is required when targeting API 31 and later.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(WRTCEnvi.context, 0, it, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager mNotificationManager =
                (NotificationManager) WRTCEnvi.context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only on API 26 and later; creating one again with the same id does not
        // add a second channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(channelId, "微聊消息", NotificationManager.IMPORTANCE_HIGH);
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(mChannel);
            }
        }

        // The id is the hash of sender id, sender source, callee id and callee source joined as
        // text; for "a", 2, "b", 3 it hashes "a2b3". onAppResume builds the same string to cancel
        // it, so both must change together.
        String tmpStr = callCommand.senderId + callCommand.senderSource + callCommand.toId + callCommand.toSource;
        int ncId = tmpStr.hashCode();

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(WRTCEnvi.context, channelId)
                .setSmallIcon(R.drawable.wrtc_ic_to_phone_normal)
                .setContentTitle("微聊来电")
                .setContentText(callCommand.getSenderName() + "正在呼叫您")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setContentIntent(pendingIntent)
                .setFullScreenIntent(pendingIntent, true);

        if (mNotificationManager != null) {
            mNotificationManager.notify(ncId, mBuilder.build());
        }
    }

    /**
     * WRTCContext.WRTCStatusCallback 回调
     */
    private class WRTCContextStatusCallback implements WRTCContext.WRTCStatusCallback {

        //当在房间中收到无网络状态时，APP可以做相应提示等工作
        @Override
        public void onNetworkAndFrameRateStats(int status) {
            // Network stats that arrive after the call has ended are ignored.
            if (null == state) {
                return;
            }

            // 4001 sets networkStatus 0 and 4002 sets 1; other values keep the previous value,
            // which is still sent to the subscriber below.
            switch (status) {
                case 4001: {
                    state.networkStatus = 0;
                    break;
                }
                case 4002: {
                    state.networkStatus = 1;
                    break;
                }
                default: {
                    break;
                }
            }

            if (null != stateSubscriber) {
                stateSubscriber.onNetworkStats(state.networkStatus);
            }
        }

        //当收到服务器信息时，APP可以做相应提示等工作
        @Override
        public void onReceivedServerInfoMessage(String info) {
            // Server info is only shown as a toast; call state is not changed.
            ToastUtil.showToast(info);
        }

        @Override
        public void didChangeVideoSize(SurfaceViewRenderer renderer, int width, int height) {
            if (null != stateSubscriber) {
                stateSubscriber.onDidChangeVideoSize(renderer, width, height);
            }
        }

        //当收到透传最新数据包时，APP可以做相应提示等工作
        @Override
        public void onReceivedTransmitMessage(String message) {
            // Text sent by the other side through sendTransmitMessage, such as setCameraEnable's
            // camera notices, is shown as a toast.
            ToastUtil.showToast(message);
        }

        /**
         * 当收到状态回调时通知到APP
         *
         * @param status  状态码
         * @param message 对应的消息提醒
         */
        @Override
        public void onRoomStatus(int status, String message) {
            // Logged even when idle, so room events for ended calls still show in Logcat.
            Log.e(TAG, "status=" + status + ",message=" + message);
            if (null == state) {
                return;
            }

            // Every status is stored before the switch, so statusCode holds the last code
            // received, even for codes the switch ignores.
            state.statusCode = status;

            switch (status) {

                // Each 1000 restarts the 22-second timer (message 3); for example, a 1000 at 0 s
                // and another at 15 s push the deadline to 37 s, and if none arrives by then
                // TimeCountHandler finishes the call with the no-network message.
                case 1000: {
                    timeCountHandler.removeMessages(3);
                    timeCountHandler.sendEmptyMessageDelayed(3, 22 * 1000);
                    break;
                }
                case 1001: {
                    // Only a video call is downgraded; the subscriber hears a switch while
                    // connected (status 9) or while still inviting for any other status.
                    if (state.chattingType == 2) {
                        state.isSelfAction = false;
                        state.chattingType = 1;
                        if (null != stateSubscriber) {
                            if (state.status == 9) {
                                stateSubscriber.onVideoConnectedSwitchToAudioConnectedRemote();
                            } else {
                                stateSubscriber.onVideoInvitingSwitchToAudioInvitingRemote();
                            }
                        }
                    }
                    break;
                }
                // Both codes end the call as status 3 caused by the other side.
                case 2001:
                case 2002: {
                    state.status = 3;
                    state.isSelfAction = false;
                    endSession();
                    break;
                }
                // The initiator cancels (status 0) and the callee hangs up (status 3); both count
                // as self actions and show the no-permission message.
                case 2004: {
                    if (state.isInitiator) {
                        WRTCContext.getInstance().cancel(null);
                        state.status = 0;
                    } else {
                        WRTCContext.getInstance().hangup(null);
                        state.status = 3;
                    }
                    state.isSelfAction = true;
                    state.message = WRTCEnvi.context.getString(R.string.toast_chat_no_permission);
                    endSession();
                    break;
                }
                // connectionType is read by onCallConnected to choose how to report the
                // connection, so 101 and 102 must arrive before the COMMUNICATION state to take
                // effect.
                case 101: {
                    state.connectionType = 1;
                    break;
                }
                case 102: {
                    state.connectionType = 2;
                    break;
                }
                // cleanupSession(false) skips the local record, but updateCallState still reports
                // status 10 to the listener.
                case 103: {
                    state.status = 10;
                    state.message = "通话取消";
                    cleanupSession(false);
                    break;
                }
                // Sets connection type 3 and, if still in video, downgrades to audio and reports
                // that the remote side switched while inviting.
                case 104: {
                    state.connectionType = 3;
                    if (state.chattingType == 2) {
                        state.isSelfAction = false;
                        state.chattingType = 1;
                        if (null != stateSubscriber) {
                            stateSubscriber.onVideoInvitingSwitchToAudioConnectedRemote();
                        }
                    }
                    break;
                }
                // Only the callee reacts; when the message marks a mixed call, the call ends
                // without a local record.
                case 201: {
                    if (!state.isInitiator) {
                        state.status = 0;
                        state.isSelfAction = false;

                        if (WRTCCallCommand.isMixed(message)) {
                            cleanupSession(false);
                        } else {
                            endSession();
                        }
                    }
                    break;
                }
                // Only the initiator reacts: the callee refused, which ends the call with status
                // 1.
                case 202: {
                    if (state.isInitiator) {
                        state.status = 1;
                        state.isSelfAction = false;
                        endSession();
                    }
                    break;
                }
                // Only the callee reacts, ending the call with status 3.
                case 203: {
                    if (!state.isInitiator) {
                        state.status = 3;
                        state.isSelfAction = false;
                        endSession();
                    }
                    break;
                }
                // Only the initiator reacts, ending the call with status 3.
                case 204: {
                    if (state.isInitiator) {
                        state.status = 3;
                        state.isSelfAction = false;
                        endSession();
                    }
                    break;
                }
                case 205: {
                    // Picks one of two messages by role, the other way round from status 206.
                    state.status = 10;
                    if (state.isInitiator) {
                        state.message = "通话异常，通话取消";
                    } else {
                        state.message = "对方通话异常，通话取消";
                    }
                    endSession();
                    break;
                }
                case 206: {
                    // Same handling as 205, but the initiator and callee messages are swapped.
                    state.status = 10;
                    if (state.isInitiator) {
                        state.message = "对方通话异常，通话取消";
                    } else {
                        state.message = "通话异常，通话取消";
                    }
                    endSession();
                    break;
                }
                case 207: {
                    // Status 2 keeps isSelfAction as it was before.
                    state.status = 2;
                    endSession();
                    break;
                }
                case 208: {
                    // Uses status 5, the same status the busy reply path records.
                    state.status = 5;
                    state.isSelfAction = false;
                    endSession();
                    break;
                }
                case 209: {
                    // Ends the call with status 10 and the same message as 210.
                    state.status = 10;
                    state.message = "通话异常，通话取消";
                    endSession();
                    break;
                }
                case 210: {
                    // Handled the same way as 209.
                    state.status = 10;
                    state.message = "通话异常，通话取消";
                    endSession();
                    break;
                }
                default: {
                    break;
                }
            }
        }

        /**
         * Video decoding events from remote stream. Show the preview image.
         */
        @Override
        public void onVideoFirstFrameRendered() {

            // Acts only while the 1-second fallback (message 2) is still pending, so video
            // connected is reported once, either by the first frame or by the fallback, and never
            // by both.
            if (null == timeCountHandler || !timeCountHandler.hasMessages(2)) {
                return;
            }
            timeCountHandler.removeMessages(2);

            if (null == state) {
                return;
            }

            if (null != stateSubscriber) {
                stateSubscriber.onVideoConnected();
            }

            if (null != sessionStateSubscriber) {
                sessionStateSubscriber.onStarted();
            }
        }

        @Override
        public void onCallConnected(WRTCUtils.CALL_STATE callState) {
            Log.i(TAG, "call_state=" + callState);
            if (callState == WRTCUtils.CALL_STATE.WRTC_CALL_STATE_COMMUNICATION) {
                // Only a call in status 8 (accepted or confirmed by onStartCall) moves to
                // connected, so a repeated COMMUNICATION event cannot restart the timer.
                if (null == state || state.status != 8) {
                    return;
                }

                // here means call connected , start to count time
                state.status = 9;

                // Removing before sending keeps a single tick chain; two chains would count two
                // seconds per second.
                timeCountHandler.removeMessages(1);
                timeCountHandler.sendEmptyMessage(1);

                // With connectionType 1, video waits up to 1 s for the first frame and audio
                // reports at once; type 2 always waits for the first frame; type 3 reports only
                // audio calls. Each path needs a stateSubscriber.
                switch (state.connectionType) {
                    case 1: {
                        if (null != stateSubscriber) {
                            if (state.chattingType == 2) {
                                timeCountHandler.sendEmptyMessageDelayed(2, 1000);
                            } else if (state.chattingType == 1) {
                                stateSubscriber.onAudioConnected();

                                if (null != sessionStateSubscriber) {
                                    sessionStateSubscriber.onStarted();
                                }
                            }
                        }
                        break;
                    }
                    case 2: {
                        if (null != stateSubscriber) {
                            timeCountHandler.sendEmptyMessageDelayed(2, 1000);
                        }
                        break;
                    }
                    case 3: {
                        if (state.chattingType == 1 && null != stateSubscriber) {
                            stateSubscriber.onAudioConnected();
                            if (null != sessionStateSubscriber) {
                                sessionStateSubscriber.onStarted();
                            }
                        }
                        break;
                    }
                    // Reached when connection type is still unset because neither 101, 102 nor 104
                    // has arrived.
                    default: {
                        Log.e(TAG, "P2P连接成功，但是没有收到信令回调！");
                        break;
                    }
                }
            } else if (callState == WRTCUtils.CALL_STATE.WRTC_CALL_STATE_RINGTONE) {

                // Ringtone events that arrive after the call has ended are ignored.
                if (null == state) {
                    return;
                }
                state.ringing = true;

                if (null != stateSubscriber) {
                    stateSubscriber.onIPCallRingtone();
                }
            }
        }

        /**
         * 音频变化
         */
        @Override
        public void onAudioLevelChanged(int audioInputLevel, int audioOutputLevel) {

        }

        /**
         * 收发包、码率变化
         */
        @Override
        public void onAudioBitrateChanged(long bitratesReceived, long bitratesSent) {
        }

        @Override
        public void onVideoBitrateChanged(long videoFrameSizeWidth, long videoFrameSizeHeight) {

        }

        @Override
        public void onAudioModeStatus(int audioMode) {
            // Codes 3001 to 3004 become modes 1 to 4; any other code becomes 0. The subscriber is
            // told even while idle, and state is updated only when a call exists.
            int mode = 0;
            switch (audioMode) {
                case 3001: {
                    mode = 1;
                    break;
                }
                case 3002: {
                    mode = 2;
                    break;
                }
                case 3003: {
                    mode = 3;
                    break;
                }
                case 3004: {
                    mode = 4;
                    break;
                }
            }

            if (null != stateSubscriber) {
                stateSubscriber.onAudioModeChanged(mode);
            }

            if (null != state) {
                state.audioMode = mode;
            }
        }
    }

    /**
     * need to call this method to initialize
     * to be consistent with wchat config
     *
     * @param imToken  modify
     * @param userid   modify
     * @param source   modify
     * @param deviceId .
     * @param context  .
     */

    private void initSdk(Context context, String imToken, String userid, int source, String deviceId) {
        // With no server URL, nothing below runs, not even WRTCEnvi.initialize or
        // WRTCContext.setContext.
        if (TextUtils.isEmpty(serveUrl)) {
            ToastUtil.showToast("音视频通话域名不能为空");
            Log.e("WRTCInit", "音视频通话域名不能为空！！！");
            return;
        }

        WRTCEnvi.initialize(context);
        WRTCContext.setContext(context);

        if (!TextUtils.isEmpty(serveUrl)) {
            WRTCContext.setWRTCServeURL(serveUrl);
        }
        if (!TextUtils.isEmpty(reportUrl)) {
            WRTCContext.setWRTCReportURL(reportUrl);
        }

        // Login data for WRTCContext; rtc_appid is always "1", and the other values come from
        // setAppId, setClientType and the caller.
        HashMap<String, String> userInfo = new HashMap<>();
        userInfo.put("im_appid", appId);
        userInfo.put("client_type", clientType);
        userInfo.put("im_token", imToken);
        userInfo.put("userid", userid);
        userInfo.put("source", String.valueOf(source));
        userInfo.put("deviceid", deviceId);
        userInfo.put("rtc_appid", "1");

        //call this as soon as possible when upon enter chatting page
        WRTCContext.initWithUserInfo(userInfo);
    }

    /**
     * Toggle the microphone mode on the timer's thread.
     */
    public void onToggleMicMode() {
        // The field is copied to a local first, so a cleanupSession that sets it to null cannot
        // cause a null dereference between the check and the post; while idle the toggle is
        // skipped.
        final Handler handler = timeCountHandler;
        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                WRTCContext.getInstance().onToggleMicMode();
            }
        });
    }

    /**
     * Stores the opposite of the SDK's return value as isMicMute; returns false while idle without
     * calling the SDK.
     */
    public boolean onToggleMicMute() {
        if (null != state) {
            state.isMicMute = !WRTCContext.getInstance().onToggleMicMute();
        }
        return null == state ? false : state.isMicMute;
    }

    /**
     * Sets chattingType to 2 when on and 1 when off; local downgrade events are sent only when
     * turning video off, as inviting in status 7 or 8 and as connected in status 9.
     */
    public void onVideoEnabled(boolean isOn) {
        if (null == state) {
            return;
        }

        WRTCContext.getInstance().onVideoEnabled(isOn);
        state.chattingType = isOn ? 2 : 1;

        if (!isOn && null != stateSubscriber) {
            if (state.status == 7 || state.status == 8) {
                stateSubscriber.onVideoInvitingSwitchToAudioInvitingLocal();
            } else if (state.status == 9) {
                stateSubscriber.onVideoConnectedSwitchToAudioConnectedLocal();
            }
        }
    }

    /**
     * "*" is sent as 10 and "#" as 11; other input is parsed as a number, so "5" sends 5 and "x"
     * sends 0.
     */
    public void inputKeypadNumber(String telNumber) {
        if ("*".equals(telNumber)) {
            WRTCContext.getInstance().inputKeypadNumber(10);
        } else if ("#".equals(telNumber)) {
            WRTCContext.getInstance().inputKeypadNumber(11);
        } else {
            WRTCContext.getInstance().inputKeypadNumber(parseInt(telNumber));
        }
    }

    /**
     * Returns 0 for any input that fails to parse, including null and empty strings.
     */
    private int parseInt(String inputStr) {
        int j = 0;
        try {
            j = Integer.parseInt(inputStr);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return j;
    }

    public void setWRTCServeURL(@NonNull String url) {
        serveUrl = url;
    }

    public void setWRTCReportURL(@NonNull String url) {
        reportUrl = url;
    }

    /**
     * Reads the URL from WRTCContext, not from serveUrl, so it shows what initSdk last set, not a
     * value set since.
     */
    public String getWRTCServeURL() {
        return WRTCContext.getWRTCServeURL();
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setClientType(String type) {
        this.clientType = type;
    }

    public void setImageLoaderProvider(ImageLoaderProvider provider) {
        this.imageLoaderProvider = provider;
    }

    /**
     * The listener is never called when no image loader provider is set.
     */
    public void loadImage(String url, ImageLoaderProvider.ImageListener listener) {
        if (null == imageLoaderProvider) {
            return;
        }
        imageLoaderProvider.loadImage(url, listener);
    }

    /**
     * computing window size
     *
     * @param context
     * @param width
     * @param height
     * @return float[2]
     */
    public float[] resizeVideoWindow(Context context, int width, int height, ViewGroup videoView) {
        // Returns the fitted video size as fractions of the screen width and height, scaling one
        // axis to fill the screen and the other to keep the video's aspect ratio; the result is
        // also cached in ratio.
        float[] VideoSize = new float[2];

        // Get the metrics of the current display
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        float videoX = width;
        float videoY = height;
        float screenX = metrics.widthPixels;
        float screenY = metrics.heightPixels;
        float zoomX = 0, zoomY = 0;

        // Both sides smaller: a portrait video fills the height. For a 1080x1920 screen and
        // 480x640 video, zoomY is 1920 and zoomX is 480*1920/640 = 1440, giving ratios 1.333 and
        // 1.0.
        if (videoX < screenX && videoY < screenY) {
            if (videoX < videoY) {
                //Double-direction expansion, updated to the best width
                zoomY = screenY;
                zoomX = videoX * zoomY / videoY;
            } else {
                //Double-direction expansion, updated to the best height
                zoomX = screenX;
                zoomY = videoY * zoomX / videoX;
            }
        } else if (videoX > screenX && videoY <= screenY) {
            //X is enlarged, updated to the best width, and Y maintains the original width and height.
            zoomX = screenX;
            zoomY = videoY * zoomX / videoX;
        } else if (videoX <= screenX) {
            //Y is scaled, updated to the best height, and X maintains the initial value.
            zoomY = screenY;
            zoomX = videoX * zoomY / videoY;
        } else {
            //If both width and height are larger than the screen, choose the direction which should be reduced.
            if (videoX < videoY) {
                //Double-direction expansion, updated to the best width.
                zoomY = screenY;
                zoomX = videoX * zoomY / videoY;
            } else {
                //Double-direction expansion, updated to the best height
                zoomX = screenX;
                zoomY = videoY * zoomX / videoX;
            }
        }

        VideoSize[0] = zoomX / screenX;
        VideoSize[1] = zoomY / screenY;
        // Kept so getRatio can return the last result without the screen metrics.
        ratio = VideoSize;

        return VideoSize;
    }

    /**
     * Null until resizeVideoWindow has been called once.
     */
    public float[] getRatio() {
        return ratio;
    }

    /**
     * upon WChatFragmentController on Activity resume, call this interface
     * used with pause()
     */
    public void resume() {
        // Forwarded to the SDK only while a call exists.
        if (null == state) {
            return;
        }
        WRTCContext.getInstance().onResume();
    }

    /**
     * upon WChatFragmentController on Activity goToBack, call this interface
     * used with resume()
     */
    public void pause() {
        // Forwarded to the SDK only while a call exists.
        if (null == state) {
            return;
        }
        WRTCContext.getInstance().onPause();
    }

    /**
     * setCameraEnable
     *
     * @param enable
     */
    public void setCameraEnable(boolean enable) {
        if (null == state) {
            return;
        }

        // Besides switching the local camera, a text notice is sent to the other side through the
        // transmit channel.
        WRTCContext.getInstance().setCameraEnable(enable);

        if (enable) {
            WRTCContext.getInstance().sendTransmitMessage("对方已打开摄像头");
        } else {
            WRTCContext.getInstance().sendTransmitMessage("对方已关闭摄像头");
        }
    }

    /**
     * re-set the renderer which are used to show video locally and remotely
     *
     * @param local  local view
     * @param remote remote view
     */
    public void changeRender(SurfaceViewRenderer local, SurfaceViewRenderer remote) {
        // Unlike most methods, this one does not check state, so it reaches the SDK even with no
        // call active.
        WRTCContext.getInstance().changeRender(local, remote);
    }

    /**
     * accept the video when you are invited to call
     */
    public void accept() {
        // Status 8 makes the next COMMUNICATION event in onCallConnected start the timer;
        // enableOnConnectedToRoomInternal is called as in onStartCall's success path.
        if (null == state) {
            return;
        }
        state.isSelfAction = true;
        // self state is prepare/connecting
        state.status = 8;
        WRTCContext.getInstance().accept(null);
        WRTCContext.getInstance().enableOnConnectedToRoomInternal();
    }

    /**
     * accpet the audio mode then , when you are invited to videocall
     */
    public void audioAccept() {
        // chattingType is set to audio before accepting, so onCallConnected reports audio
        // connected instead of waiting for a video frame.
        if (null == state) {
            return;
        }

        state.chattingType = 1;

        state.isSelfAction = true;
        // self state is prepare/connecting
        state.status = 8;
        WRTCContext.getInstance().audioAccept(null);
        WRTCContext.getInstance().enableOnConnectedToRoomInternal();
    }

    /**
     * switch the current call to an IP call once a pid has been obtained for the callee
     *
     * @return true if the switch has started
     */
    public boolean switchToIPCall() {

        // Works only when onGetPid has cached a pid for the current callee, which happens only for
        // mixed calls.
        if (null == state) {
            return false;
        }

        String fromId = null == state.callCommand ? "" : state.callCommand.toId;

        if (TextUtils.isEmpty(fromId)) {
            return false;
        }

        if (null != pidPair && pidPair.first.equals(fromId)) {

            // Cancels the current call with its extend data and turns video off before the IP call
            // room is requested.
            WRTCContext.getInstance().cancel(state.callCommand.extend);
            getInstance().initVideoEnable(false);

            // Status 7 with chattingType 3 marks a new outgoing IP call; updateCallState then
            // rebuilds extend for it at the end.
            state.status = 7;
            state.chattingType = 3;

            state.isSelfAction = true;
            requestRoom(pidPair.second);

            return true;
        }

        return false;
    }

    /**
     * switch camera
     */
    public void switchCamera() {
        if (null == state) {
            return;
        }

        // The flag is flipped before the SDK switch, and the subscriber receives the new value.
        state.isCameraSwitched = !state.isCameraSwitched;

        WRTCContext.getInstance().switchCamera();

        if (null != stateSubscriber) {
            stateSubscriber.onCameraSwitch(state.isCameraSwitched);
        }
    }

    /**
     * when you need to unify the main window for videochat and audiochat，call this interface.
     */
    public void switchUI() {
        Log.d(TAG, "switchUI");
        if (null == state) {
            return;
        }
        if (null != stateSubscriber) {
            stateSubscriber.onSwitchUI();
        }
    }

    /**
     * switchRender
     */
    public void switchRender() {
        // Forwarded without a state check.
        WRTCContext.getInstance().switchRender();
    }

    public void switchFromIPCall2AudioCall() {

        if (null == state) {
            return;
        }

        // Cancels the IP call and restarts as a plain audio call in status 7, with the retry count
        // reset for the new room request.
        WRTCContext.getInstance().cancel(null);
        getInstance().initVideoEnable(false);

        state.status = 7;
        state.chattingType = 1;
        state.isSelfAction = true;
        retryCount = 0;

        // Rewrites the stored command's call type, so the later record and report describe an
        // audio call.
        state.callCommand.callType = "audio";

        requestRoomInfo();
    }

    /**
     * just hangup the call or cancel the call or refuse the call no matter which state ; after hangup or cancel or refuse the call, it executes endSession() automatically ;
     */
    public void finishCall() {
        if (null == state) {
            return;
        }

        // Statuses 7 and 8 mean not yet connected: the initiator cancels and the callee refuses.
        // For example, a callee still ringing in status 7 ends with status 1, code 202; any other
        // status hangs up.
        if (state.status != 7 && state.status != 8) {
            hangup();
        } else {
            if (state.isInitiator) {
                cancelCall();
            } else {
                refuseCall();
            }
        }
    }

    /**
     * get current chattingcall type
     *
     * @return ChattingType
     */
    public int getChattingType() {
        // Returns -1 while idle; otherwise 1 for audio, 2 for video or 3 for an IP call, as set by
        // the methods above.
        if (null == state) {
            return -1;
        }
        return state.chattingType;
    }

    public State getCurrentState() {
        // Returns the live State object, so changes a caller makes affect this manager; null while
        // idle.
        return state;
    }

    /**
     * initVideoEnable
     *
     * @param videoEnable
     */
    public void initVideoEnable(boolean videoEnable) {
        // Skipped while idle.
        if (null == state) {
            return;
        }
        WRTCContext.getInstance().initVideoEnable(videoEnable);
    }

    /**
     * start rendering
     *
     * @param localVideoView
     * @param remoteVideoView
     */
    public void start(SurfaceViewRenderer localVideoView, SurfaceViewRenderer remoteVideoView) {
        // Sets the local and remote renderers in the SDK with no state check.
        WRTCContext.getInstance().initVideoRenderer(localVideoView, remoteVideoView);
    }

    /**
     * @param callCommand the call to answer busy
     */
    public void busy(WRTCCallCommand callCommand) {
        // Rejects a null command, an empty sender, callee or room id, and negative sources,
        // logging each case; only a complete command is answered busy.
        if (callCommand == null) {
            Log.e(TAG, "busy method ，callCommand is invalid! null");
            return;
        }

        Log.d(TAG, "busy command : " + callCommand);

        if (TextUtils.isEmpty(callCommand.getSenderId()) || callCommand.getSenderSource() < 0
                || TextUtils.isEmpty(callCommand.getToId()) || callCommand.getToSource() < 0
                || TextUtils.isEmpty(callCommand.getRoomId())) {
            Log.e(TAG, "noticeWRTCBusy invalid, do not have room id or sender to info not full!!!");
            return;
        }

        sendBusy(callCommand);
    }

    /**
     * Sends busy for the command's room, then inserts and reports a status 5, code 208 record
     * without touching state.
     */
    private void sendBusy(WRTCCallCommand command) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("fromId", command.getSenderId());
        params.put("fromSource", String.valueOf(command.getSenderSource()));
        params.put("toId", command.getToId());
        params.put("toSource", String.valueOf(command.getToSource()));

        notifyBusy(command.roomId, params);

        State busyState = new State(command.callType);
        busyState.callCommand = command;
        busyState.isInitiator = false;
        busyState.isSelfAction = false;
        busyState.status = 5;
        busyState.statusCode = 208;

        insertCallRecord(busyState);
        updateCallState(busyState);
    }

    /**
     * Requests a room without a pid, so joinRoom adds no "pid" or "voipType" parameters.
     */
    public void requestRoomInfo() {
        requestRoom(null);
    }

    private void requestRoom(final String fromId) {

        WRTCContext.getInstance().requestRoomInfo(new OnRequestRoomCallback() {
            @Override
            public void onRequestRoom(boolean success, String roomId) {
                // On success the new room id is written into the current command before joining;
                // if the call ended meanwhile, the result is dropped.
                if (success) {
                    if (null == state) {
                        return;
                    }
                    state.callCommand.roomId = roomId;

                    joinRoom(state, fromId);
                } else {
                    // Failures retry at once while retryCount is below 3, so from 0 there are at
                    // most four requests; after that the call ends with status 6. The count is
                    // reset only in initState and switchFromIPCall2AudioCall.
                    if (retryCount < 3) {

                        retryCount++;

                        requestRoom(fromId);
                    } else {
                        if (null == state) {
                            return;
                        }
                        state.status = 6;
                        state.message = "发起聊天失败，请重新尝试";
                        endSession();
                    }
                }
            }
        });
    }

    private void joinRoom(State subState, String fromId) {
        // The caller fields come from the passed State and the callee fields from the field state;
        // callers pass the field itself, so both are the same object.
        Map<String, String> params = new HashMap<String, String>();
        params.put("fromId", subState.callCommand.getSenderId());
        params.put("fromSource", String.valueOf(subState.callCommand.getSenderSource()));
        params.put("toId", state.callCommand.getToId());
        params.put("toSource", String.valueOf(state.callCommand.getToSource()));
        // The pid is added together with voipType "0" only for IP call joins.
        if (!TextUtils.isEmpty(fromId)) {
            params.put("pid", fromId);
            params.put("voipType", "0");
        }
        params.put("bs_para", state.callCommand.extend);
        params.put("isMixCall", state.callCommand.isMixed ? "true" : "false");

        WRTCContext.getInstance().joinToRoom(true, new OnEnterRoomCallback() {
            @Override
            public void onConnectedRoom() {
                // The foreground service is started for outgoing calls too, before the listener is
                // told about the join.
                Intent intent = new Intent(WRTCEnvi.context, ChattingForegroundService.class);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    WRTCEnvi.context.startForegroundService(intent);
                } else {
                    WRTCEnvi.context.startService(intent);
                }

                if (null != state) {
                    // join room ok, notify user can do more , such as auto send a message to customers
                    WRTCCallCommand params = state.callCommand;
                    // Sends the call info to the listener with this manager as OnStartCallBack;
                    // the result returns through onStartCall, which checks the room id set above.
                    if (null != params && null != wrtcListener) {

                        WRTCCallInfo callInfo = new WRTCCallInfo();
                        callInfo.setCallType(state.chattingType);
                        callInfo.setInitiator(state.isInitiator);
                        callInfo.setSenderId(params.getSenderId());
                        callInfo.setSenderSource(params.getSenderSource());
                        callInfo.setReceiverId(params.getToId());
                        callInfo.setReceiverSource(params.getToSource());
                        callInfo.setShopId(params.getShopId());
                        callInfo.setShopSource(params.getShopSource());
                        callInfo.setRoomId(params.roomId);
                        callInfo.setExtend(params.extend);
                        wrtcListener.sendCallCommand(callInfo, WRTCManager.this);
                    }

                    if (null != stateSubscriber) {
                        stateSubscriber.onJoinedToRoom();
                    }
                }
            }

            @Override
            public void onJoinToRoomError(int code, String message) {
                // A failed join ends the call with status 6 and the SDK's error code.
                if (null == state) {
                    return;
                }
                state.status = 6;
                state.statusCode = code;
                state.message = "发起聊天失败，请重新尝试";
                endSession();
            }
        }, params);
    }

    /**
     * Used by every ending that should also insert a local call record.
     */
    private void endSession() {
        cleanupSession(true);
    }

    /**
     * Tears down the current call, in this order. Subscribers get onFinishedWithState with the
     * still-filled state. The duration is copied from chatSeconds, which is reset to 0. A record
     * is inserted only when isInsertDb is true, then updateCallState reports it. Last, state, the
     * subscriber, the cached pid and the timer are dropped, and audio focus is released. state must be non-null on entry, since
     * it is dereferenced without a check.
     */
    private synchronized void cleanupSession(boolean isInsertDb) {
        if (null != stateSubscriber) {
            stateSubscriber.onFinishedWithState(state);
        }

        if (null != sessionStateSubscriber) {
            sessionStateSubscriber.onFinished();
        }

        state.duration = chatSeconds;
        chatSeconds = 0;

        if (isInsertDb) {
            insertCallRecord(state);
        }
        updateCallState(state);

        stateSubscriber = null;
        state = null;
        pidPair = null;

        // All three timer messages are removed so no tick or timeout fires after teardown;
        // initState creates a new handler for the next call.
        if (null != timeCountHandler) {
            timeCountHandler.removeMessages(1);
            timeCountHandler.removeMessages(2);
            timeCountHandler.removeMessages(3);
            timeCountHandler = null;
        }

        abandonAudioFocus();
    }

    /**
     * Passes a null listener, matching the null listener used in requestAudioFocus.
     */
    private void abandonAudioFocus() {
        AudioManager am = (AudioManager) WRTCEnvi.context.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            am.abandonAudioFocus(null);
        }
    }

    /**
     * Hangup records status 3 with code 203 for the initiator and 204 for the callee, counted as a
     * self action.
     */
    private void hangup() {
        if (null == state) {
            return;
        }
        WRTCContext.getInstance().hangup(null);

        state.status = 3;
        if (state.isInitiator) {
            state.statusCode = 203;
        } else {
            state.statusCode = 204;
        }
        state.isSelfAction = true;
        endSession();
    }

    /**
     * Cancelling records status 0 with code 201, counted as a self action.
     */
    private void cancelCall() {
        if (null == state) {
            return;
        }
        WRTCContext.getInstance().cancel(null);

        state.status = 0;
        state.statusCode = 201;
        state.isSelfAction = true;
        endSession();
    }

    /**
     * Refusing records status 1 with code 202, counted as a self action.
     */
    private void refuseCall() {
        if (null == state) {
            return;
        }

        WRTCContext.getInstance().refuse(null);

        state.status = 1;
        state.statusCode = 202;
        state.isSelfAction = true;
        endSession();
    }

    /**
     * Reports the state passed in, which may be a busy or join-error state rather than the field;
     * IP calls (chattingType 3) send an extend rebuilt from duration and status, and the others
     * send the command's extend.
     */
    private void updateCallState(State state) {
        WRTCCallCommand callCommand = state.callCommand;

        if (state.chattingType == 3) {
            String senderId = callCommand.getSenderId();
            int senderSource = callCommand.getSenderSource();
            String receiverId = callCommand.getToId();
            int receiverSource = callCommand.getToSource();
            String extends2 = WRTCIPCallCommand.getExtends(state.duration, state.status, callCommand.extend);

            if (null != wrtcListener) {
                WRTCCallInfo callInfo = new WRTCCallInfo();
                callInfo.setCallType(state.chattingType);
                callInfo.setSenderId(senderId);
                callInfo.setSenderSource(senderSource);
                callInfo.setReceiverId(receiverId);
                callInfo.setReceiverSource(receiverSource);
                callInfo.setInitiator(state.isInitiator);
                callInfo.setRoomId(callCommand.roomId);
                callInfo.setDuration(state.duration);
                callInfo.setStatusOrErrorCode(state.statusCode);
                callInfo.setExtend(extends2);
                wrtcListener.updateCallState(callInfo);
            }
        } else {
            String fromId = callCommand.getSenderId();
            int fromSource = callCommand.getSenderSource();
            String toId = callCommand.getToId();
            int toSource = callCommand.getToSource();

            if (null != wrtcListener) {
                WRTCCallInfo callInfo = new WRTCCallInfo();
                callInfo.setCallType(state.chattingType);
                callInfo.setSenderId(fromId);
                callInfo.setSenderSource(fromSource);
                callInfo.setReceiverId(toId);
                callInfo.setReceiverSource(toSource);
                callInfo.setInitiator(state.isInitiator);
                callInfo.setRoomId(callCommand.roomId);
                callInfo.setDuration(state.duration);
                callInfo.setStatusOrErrorCode(state.statusCode);
                callInfo.setExtend(callCommand.extend);
                wrtcListener.updateCallState(callInfo);
            }
        }
    }

    private void startCallFlow(Context context, String imToken, String deviceId,
                               WRTCCallCommand callCommand) {

        // A null command does nothing, not even SDK initialization.
        if (null == callCommand) {
            return;
        }

        // Logs into the SDK again on every call, using the command's sender before the 9999 shop
        // rewrite below.
        init(imToken, callCommand.getSenderId(), callCommand.getSenderSource(), deviceId, context);

        // A new status callback is installed for each outgoing call.
        WRTCContext.getInstance().setWRTCCallback(new WRTCContextStatusCallback());

        // When a shop id is set with shop source 9999, the caller's command is changed so that the
        // shop becomes the sender for the room, records and reports.
        if (!TextUtils.isEmpty(callCommand.shopId) && callCommand.shopSource == 9999) {
            callCommand.senderId = callCommand.shopId;
            callCommand.senderSource = callCommand.shopSource;
        }

        WRTCExecutorUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Idle and online: take audio focus, create state in status 7, start the pid
                // request for mixed calls, then open the call screen.
                if (null == state) {
                    if (WRTCNetworkUtil.isNetworkAvailable()) {
                        requestAudioFocus();

                        initState(callCommand);
                        if (callCommand.isMixed) {
                            requestPid(callCommand.toId);
                        }

                        Intent it = new Intent(WRTCEnvi.context, WRTCRoomActivity.class);
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        WRTCEnvi.context.startActivity(it);
                    } else {
                        ToastUtil.showToast(R.string.no_network);
                    }
                } else {
                    // A second start to the same callee reopens the call: while connected with a
                    // subscriber the UI is switched, while in status 8 or 9 the screen is
                    // reopened, and in status 7 nothing happens.
                    if (TextUtils.equals(state.callCommand.toId, callCommand.toId)
                            && state.callCommand.toSource == callCommand.toSource) {
                        if (state.status == 9 && null != stateSubscriber) {
                            stateSubscriber.onSwitchUI();
                        } else if (state.status == 9 || state.status == 8) {
                            Intent it = new Intent(WRTCEnvi.context, WRTCRoomActivity.class);
                            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            WRTCEnvi.context.startActivity(it);
                        }
                    } else {
                        // A start to a different callee is refused with a toast naming the active
                        // call as video or audio.
                        ToastUtil.showToast(WRTCEnvi.context.getString(R.string.calling,
                                (state.chattingType == 2 ? "视频" : "音频")));
                    }
                }
            }
        });
    }

    @Override
    public void onAppResume() {
        // Cancels the incoming-call notification by rebuilding the id that
        // showIncomingNotification used, then reopens the call screen if the call is still in
        // status 7.
        Log.d("WRTC", "app进入前台");
        if (null != state) {
            if (null != state.callCommand) {
                WRTCCallCommand callCommand = state.callCommand;
                String tmpStr = callCommand.senderId + callCommand.senderSource + callCommand.toId + callCommand.toSource;
                int ncId = tmpStr.hashCode();

                NotificationManager mNotificationManager = (NotificationManager) WRTCEnvi.context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.cancel(ncId);
            }

            if (state.status == 7) {
                Intent it = new Intent(WRTCEnvi.context, WRTCRoomActivity.class);
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                WRTCEnvi.context.startActivity(it);
            }
        }
    }

    @Override
    public void onAppIdle() {
        Log.d("WRTC", "app进入后台");
    }

    /**
     * initState when there are incoming call or startCall
     */
    private void initState(WRTCCallCommand callCommand) {
        // Replaces any previous state; status 7 and a new main-looper timer are set for every new
        // call, and isSelfAction follows isInitiator.
        state = new State(callCommand.callType);
        retryCount = 0;
        state.callCommand = callCommand;
        state.isInitiator = callCommand.isInitiator;
        state.isSelfAction = callCommand.isInitiator;
        state.status = 7;
        timeCountHandler = new TimeCountHandler(Looper.getMainLooper());
    }

    private void requestAudioFocus() {
        // Audio focus is requested without a listener, so focus loss is not handled here.
        AudioManager am = (AudioManager) WRTCEnvi.context.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    /**
     * The SDK is given a null callback, so the busy send result is not observed.
     */
    private void notifyBusy(String roomId, Map<String, String> params) {
        WRTCContext.getInstance().busy(roomId, params, null);
    }

    /**
     * insert a local call record through the listener
     */
    private void insertCallRecord(State state) {
        // Records are skipped when no listener is set.
        if (null == wrtcListener) {
            return;
        }

        WRTCCallCommand callCommand = state.callCommand;
        int chatTimes = state.duration;
        // Status values above 6 are collapsed into a final result: 0 when no time was counted, 3
        // otherwise. A status 10 call after 0 seconds is recorded as 0, after 42 seconds as 3.
        int statusOrErrorCode = state.status;
        if (statusOrErrorCode > 6) {
            if (chatTimes == 0) {
                statusOrErrorCode = 0;
            } else {
                statusOrErrorCode = 3;
            }
        }

        String fromId;
        int fromSource;
        String toId;
        int toSource;

        if (state.isInitiator) {
            fromId = callCommand.getSenderId();
            fromSource = callCommand.getSenderSource();
            toId = callCommand.getToId();
            toSource = callCommand.getToSource();
        } else {
            fromId = callCommand.getSenderId();
            fromSource = callCommand.getSenderSource();
            toId = callCommand.getToId();
            toSource = callCommand.getToSource();
        }

        WRTCCallInfo callInfo = new WRTCCallInfo();
        callInfo.setCallType(state.chattingType);
        callInfo.setInitiator(state.isInitiator);
        callInfo.setMix(callCommand.isMixed);
        callInfo.setSenderId(fromId);
        callInfo.setSenderSource(fromSource);
        callInfo.setReceiverId(toId);
        callInfo.setReceiverSource(toSource);
        callInfo.setDuration(chatTimes);
        callInfo.setStatusCode(statusOrErrorCode);
        // The command's cmdId and createTime are passed on so the host can place the record next
        // to the original message.
        callInfo.setCmdId(callCommand.cmdId);
        callInfo.setCreateTime(callCommand.createTime);
        wrtcListener.insertLocalMessage(callInfo);
    }

    /**
     * Builds a local record from an IP call command alone, with call type fixed at 3 and no shared
     * state used.
     */
    private void insertIPCallRecord(WRTCIPCallCommand callCommand) {
        if (null == wrtcListener) {
            return;
        }

        Log.d(TAG, callCommand + "");

        String fromId = callCommand.getSenderId();
        int fromSource = callCommand.getSenderSource();
        String toId = callCommand.getToId();
        int toSource = callCommand.getToSource();
        int duration = callCommand.duration;

        int msgStatus = callCommand.msgStatus;
        // Same collapse as insertCallRecord: status values above 6 become 0 with no duration and 3
        // otherwise.
        if (msgStatus > 6) {
            if (duration == 0) {
                msgStatus = 0;
            } else {
                msgStatus = 3;
            }
        }

        WRTCCallInfo callInfo = new WRTCCallInfo();
        callInfo.setCallType(3);
        callInfo.setMix(callCommand.isMixed);
        callInfo.setInitiator(callCommand.isInitiator);
        callInfo.setSenderId(fromId);
        callInfo.setSenderSource(fromSource);
        callInfo.setReceiverId(toId);
        callInfo.setReceiverSource(toSource);
        callInfo.setDuration(duration);
        callInfo.setStatusCode(msgStatus);
        wrtcListener.insertLocalMessage(callInfo);
    }

    private void resetRoom(String roomId) {
        // Called before joining an incoming call so the SDK uses the command's room id.
        WRTCContext.getInstance().resetRoomWith(roomId);
    }

    /**
     * Runs on the main looper with three message codes: 1 ticks the call timer, 2 is the 1-second
     * video-connected fallback and 3 is the 22-second room-status timeout.
     */
    private class TimeCountHandler extends Handler {

        TimeCountHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1: {
                    // Each tick adds one second and schedules the next 1000 ms later; after three
                    // ticks chatSeconds is 3, which cleanupSession copies into duration. The chain
                    // stops only when message 1 is removed.
                    chatSeconds++;
                    sendMessageDelayed(obtainMessage(1), 1000);
                    if (null != stateSubscriber) {
                        stateSubscriber.onChatTimeChanged(chatSeconds);
                    }
                    break;
                }
                case 2: {
                    // first frame not rendered in time, report video connected anyway
                    if (null == state) {
                        return;
                    }
                    if (null != stateSubscriber) {
                        stateSubscriber.onVideoConnected();
                    }
                    if (null != sessionStateSubscriber) {
                        sessionStateSubscriber.onStarted();
                    }
                    break;
                }
                case 3: {
                    // No room status 1000 arrived within 22 s: the no-network message is set and
                    // the call ends through finishCall, which chooses cancel, refuse or hangup by
                    // status.
                    if (null == state) {
                        return;
                    }
                    state.message = WRTCEnvi.context.getString(R.string.toast_chat_no_netwrok);
                    finishCall();
                    break;
                }
            }
        }
    }
}
