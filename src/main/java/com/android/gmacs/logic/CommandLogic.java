/*
 * Receives call-signalling command JSON per chat client, queues it, and has one background thread
 * hand it to WRTCManager in arrival order. dealCommand is the entry point: it lazily starts the
 * single dispatcher and enqueues commands only from logged-in clients. For call commands, the
 * dispatcher initialises WRTCManager with that client's token, user id and source before passing
 * the command on. The static helpers query or end the current call and stop a call to an account
 * logged in on this device.
 */
package com.android.gmacs.logic;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import com.android.gmacs.utils.ExecutorUtil;
import com.android.gmacs.utils.ToastUtil;
import com.android.gmacs.utils.UIKitEnvi;
import com.common.gmacs.core.WChatClient;
import com.common.gmacs.utils.GLog;
import com.dortefen.android.wrtckit.command.WRTCCallCommand;
import com.dortefen.android.wrtckit.command.WRTCCommand;
import com.dortefen.android.wrtckit.controller.WRTCManager;

import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class CommandLogic {
    /**
     * Volatile so that the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile CommandLogic instance;

    private CallCommandDispatcher dispatcher;
    /**
     * An unbounded queue shared by dealCommand (producer) and the dispatcher thread (consumer).
     */
    private final LinkedBlockingQueue<CommandWithClient> commandQueue = new LinkedBlockingQueue<CommandWithClient>();

    public static CommandLogic getInstance() {
        if (instance == null) {
            synchronized (CommandLogic.class) {
                if (instance == null) {
                    instance = new CommandLogic();
                }
            }
        }

        return instance;
    }

    public static int getWRTCChattingType() {
        return WRTCManager.getInstance().getChattingType();
    }

    public static boolean isChatting() {
        // A chatting type of 0 or more means a call is in progress; a negative type means none.
        return getWRTCChattingType() >= 0;
    }


    /**
     * True when any client on this device is logged in as the given account and source.
     */
    public static boolean isCallIngAnotherAccount(@NonNull String accountId, @IntRange(from = 0) int source) {
        for (WChatClient client : WChatClient.getClients()) {
            if (client.isLoggedIn() && client.getUserId().equals(accountId)
                    && client.getSource() == source) {
                return true;
            }
        }

        return false;
    }

    public static void finishWRTCCall() {

        // The finish call is posted to the UI thread, and only when a call is active.
        if (isChatting()) {
            ExecutorUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    WRTCManager.getInstance().finishCall();
                }
            });
        }
    }

    public static void finishVRCall() {
        if (isVRCalling()) {
            ExecutorUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });
        }
    }

    public static void startCall(String caller, String callerName, Context context,
                                 WRTCCallCommand wrtcCallCommand) {
        // A call to an account that is logged in on this same device is refused with a toast and
        // never reaches WRTCManager.
        if (isTargetLoggedInHere(wrtcCallCommand)) {
            ToastUtil.showToast("同设备上的主账号与子账号无法通话！");
        } else {
            WRTCManager.getInstance().startCall(caller, callerName, context, wrtcCallCommand);
        }
    }

    private static boolean isTargetLoggedInHere(WRTCCallCommand wrtcCallCommand) {
        String targetId = wrtcCallCommand.getToId();
        int source = wrtcCallCommand.getToSource();
        // 同一设备上，主子账号无法通信
        for (WChatClient client : WChatClient.getClients()) {
            if (client.isLoggedIn() && client.getUserId().equals(targetId)
                    && client.getSource() == source) {
                return true;
            }

        }
        return false;
    }

    public void dealCommand(WChatClient wChatClient, String commandJson) {
        GLog.nativeLog("[WCHAT]", "CommandLogic receive msg " + commandJson);
        // Runs before the login check, so even a rejected command starts the dispatcher.
        startDispatcher();
        if (wChatClient == null || !wChatClient.isLoggedIn()) {
            GLog.nativeLog("CommandLogic is not loggedIn");
            return;
        }
        CommandWithClient commandWithClient = new CommandWithClient();
        commandWithClient.client = wChatClient;
        commandWithClient.commandJson = commandJson;
        try {
            // The queue has no bound, so put only waits if the thread is interrupted. In that case
            // the command is dropped and logged.
            commandQueue.put(commandWithClient);
        } catch (InterruptedException e) {
            GLog.nativeLog("mBlockingQueue put error " + e.getMessage());
        }
    }

    /**
     * Synchronized so that concurrent callers create and start at most one dispatcher thread.
     */
    public synchronized void startDispatcher() {
        if (dispatcher == null) {
            dispatcher = new CallCommandDispatcher();
            dispatcher.start();
        }
    }

    private static boolean isVRCalling() {
        return false;
    }


    public class CallCommandDispatcher extends Thread {

        CallCommandDispatcher() {
            super("CallCommandDispatcher");
        }

        @Override
        public void run() {
            super.run();
            // Loops forever. take blocks until a command arrives, and catching Throwable keeps one
            // bad command from stopping the thread.
            while (true) {
                try {
                    CommandWithClient commandWithClient = commandQueue.take();
                    String commandJson = commandWithClient.commandJson;
                    if (TextUtils.isEmpty(commandJson)) {
                        GLog.nativeLog("CommandLogic commandJson is Empty!");
                        continue;
                    }
                    validateCommandJson(commandJson);
                    WRTCCommand command = WRTCCommand.parseWRTCCommand(commandJson);
                    if (command instanceof WRTCCallCommand && CommandLogic.isVRCalling()) {
                        WRTCCallCommand callCommand = (WRTCCallCommand) command;
                        WRTCManager.getInstance().init(commandWithClient.client.getIMToken(), commandWithClient.client.getUserId(),
                                commandWithClient.client.getSource(), "", UIKitEnvi.appContext);
                        WRTCManager.getInstance().busy(callCommand);
                        GLog.nativeLog("receive video/audio call!!! isOrderChatting =  ");
                    } else if (command instanceof WRTCCallCommand) {
                        GLog.nativeLog("CommandLogic thread receive audio or video call ");
                        // WRTCManager gets this client's identity before each call command, so a
                        // call arriving on another client uses that client's token.
                        WRTCManager.getInstance().init(commandWithClient.client.getIMToken(), commandWithClient.client.getUserId(),
                                commandWithClient.client.getSource(), "", UIKitEnvi.appContext);
                        WRTCManager.getInstance().onReceiveWRTCCommand(command);
                    } else {
                        WRTCManager.getInstance().onReceiveWRTCCommand(command);
                    }
                } catch (Throwable throwable) {
                    GLog.nativeLog("CommandLogic thread receive error " + throwable.getMessage());
                }
            }

        }
    }

    // Only checks that the command parses as JSON; always returns 4.
    private int validateCommandJson(String commandJson) {
        try {
            new JSONObject(commandJson);
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        return 4;
    }

    /**
     * Pairs a command with the client it arrived on, so the dispatcher knows which account's
     * credentials to use.
     */
    private static class CommandWithClient {
        WChatClient client;
        String commandJson;
    }
}
