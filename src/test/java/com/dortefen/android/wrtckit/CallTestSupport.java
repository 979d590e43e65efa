package com.dortefen.android.wrtckit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.dortefen.android.wrtckit.api.WRTCListener;
import com.dortefen.android.wrtckit.command.WRTCCallCommand;
import com.dortefen.android.wrtckit.command.WRTCCommand;
import com.dortefen.android.wrtckit.command.WRTCEventCommand;
import com.dortefen.android.wrtckit.controller.WRTCManager;
import com.dortefen.android.wrtckit.model.WRTCCallInfo;
import com.dortefen.android.wrtckit.view.AudioConnectedFragment;
import com.dortefen.android.wrtckit.view.IPCallFragment;
import com.dortefen.android.wrtckit.view.VideoConnectedFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.rtc.Remote;
import stubs.rtc.RtcStubServer;

/**
 * Wiring for the call tests: the stub room server, WRTCManager set up as the chat sets it up
 * (server URL, app id, listener), and a listener that plays the chat: it records the call cards
 * and end reports and, like the IM would, hands the call command to the callee (a Remote of the
 * server) and reports the command as sent. Without the stand-in listener the call kit stays as
 * the app's IM login set it up (WBWrtcInitImpl), and the room server is reached through its
 * property.
 */
final class CallTestSupport {

    final Application app = RuntimeEnvironment.getApplication();
    final RtcStubServer server;
    /** Call cards (insertLocalMessage). */
    final List<WRTCCallInfo> cards = new CopyOnWriteArrayList<>();
    /** End reports (updateCallState). */
    final List<WRTCCallInfo> results = new CopyOnWriteArrayList<>();
    final List<WRTCCallInfo> commands = new CopyOnWriteArrayList<>();
    final List<WRTCEventCommand> events = new CopyOnWriteArrayList<>();
    /** Whether a callee joins when the command goes out. */
    boolean calleeJoins = true;
    volatile Remote callee;
    ActivityController<WRTCRoomActivity> room;

    CallTestSupport() throws Exception {
        this(true);
    }

    CallTestSupport(boolean standInListener) throws Exception {
        server = new RtcStubServer().startServer();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        AudioConnectedFragment.audioMode = 2;
        IPCallFragment.audioMode = 2;
        VideoConnectedFragment.connected = false;
        if (!standInListener) {
            System.setProperty(RtcStubServer.PROPERTY, server.url());
            return;
        }

        WRTCManager manager = WRTCManager.getInstance();
        manager.setWRTCServeURL(server.url());
        manager.setAppId("10140");
        manager.setClientType("android");
        manager.setLoggingListener();
        manager.setWRTCListener(new WRTCListener() {
            @Override
            public void insertLocalMessage(WRTCCallInfo callInfo) {
                cards.add(callInfo);
            }

            @Override
            public void sendCallCommand(WRTCCallInfo callInfo, OnStartCallBack callBack) {
                commands.add(callInfo);
                if (calleeJoins) {
                    callee = server.joinAsCallee(callInfo.getRoomId());
                }
                callBack.onStartCall(0, "", callInfo.getRoomId());
            }

            @Override
            public void sendEventCommand(WRTCEventCommand eventCommand) {
                events.add(eventCommand);
            }

            @Override
            public void updateCallState(WRTCCallInfo callInfo) {
                results.add(callInfo);
            }
        });
    }

    void foreground(boolean foreground) {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = app.getPackageName();
        info.pid = android.os.Process.myPid();
        info.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(am).setProcesses(Collections.singletonList(info));
    }

    /** Starts a call from the chat: me (source 2) calls peer-1 (source 2). */
    void startCall(String callType) {
        WRTCCallCommand command = WRTCCallCommand.getInitiatorCallCommand(callType, "me", 2, "peer-1", 2,
                "", 0, "https://img.example/peer.png", "Peer One", "{\"role\":\"student\"}");
        WRTCManager.getInstance().startCall("im-token", "device-1", app, command);
    }

    /** The command for an incoming call as the IM delivers it, parsed as CommandLogic does. */
    static WRTCCallCommand incomingCommand(String roomId, String callType) {
        String json = "{\"name\":\"CALL\",\"data\":{\"sender_id\":\"peer-2\",\"sender_source\":2,"
                + "\"sender_name\":\"Peer Two\",\"sender_url\":\"\",\"to_id\":\"me\",\"to_source\":2,"
                + "\"to_name\":\"Me\",\"room_id\":\"" + roomId + "\",\"call_type\":\"" + callType + "\","
                + "\"cmd_id\":77,\"create_time\":1700000000000,\"extend\":\"\"}}";
        return (WRTCCallCommand) WRTCCommand.parseWRTCCommand(json);
    }

    /** Delivers an incoming command on a dispatcher thread, as CommandLogic's does. */
    Thread receive(final WRTCCallCommand command) {
        Thread dispatcher = new Thread(() -> {
            WRTCManager.getInstance().init("im-token", "me", 2, "", app);
            WRTCManager.getInstance().onReceiveWRTCCommand(command);
        }, "CallCommandDispatcher");
        dispatcher.start();
        return dispatcher;
    }

    /** Runs the main looper (and lets the network threads work) until cond holds. */
    void waitUntil(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; state=" + WRTCManager.getInstance().getCurrentState());
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    void advance(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Opens the call screen the manager asked for. */
    WRTCRoomActivity openRoom() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("the call screen was started", intent);
        assertEquals(WRTCRoomActivity.class.getName(), intent.getComponent().getClassName());
        room = Robolectric.buildActivity(WRTCRoomActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return room.get();
    }

    /** Starts a call and lets the callee accept it (video with video, audio as audio). */
    WRTCRoomActivity connectOutgoing(String callType) {
        startCall(callType);
        WRTCRoomActivity activity = openRoom();
        waitUntil("offer reached the callee", () -> callee != null && callee.hasReceived("offer"));
        if ("video".equals(callType)) {
            callee.accept();
        } else {
            callee.audioAccept();
        }
        waitUntil("connected", () -> status() == 9 && (shown(activity) instanceof AudioConnectedFragment
                || shown(activity) instanceof VideoConnectedFragment));
        return activity;
    }

    static Fragment shown(WRTCRoomActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    int status() {
        return WRTCManager.getInstance().getCurrentState() == null ? -1 : WRTCManager.getInstance().getCurrentState().status;
    }

    void tearDown() {
        if (WRTCManager.getInstance().getCurrentState() != null) {
            WRTCManager.getInstance().finishCall();
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.clearProperty(RtcStubServer.PROPERTY);
        server.stop();
    }

    static List<String> snapshot(List<String> list) {
        return new ArrayList<>(list);
    }
}
