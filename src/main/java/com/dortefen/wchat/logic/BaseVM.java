/*
 * Base for view models that follow the chat client's login state and turn it into three hooks:
 * logged in, logged out and user changed. init records any current login and registers a listener,
 * and destroy unregisters it, so the two calls must be paired. The listener and init share the
 * recorded user id and source. runOnMainThread lets subclasses move work onto the main thread.
 */
package com.dortefen.wchat.logic;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.CallSuper;

import com.common.gmacs.core.ClientManager;
import com.common.gmacs.core.WChatClient;

public abstract class BaseVM {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final String key;
    private String loginUserId;
    /**
     * A value of -1, together with an empty user id, means no user is recorded, and a failed login
     * resets both to that state.
     */
    private int loginSource = -1;
    protected WChatClient chatClient;
    /**
     * A success with nothing recorded calls onLoggedIn, and a success whose id or source differs
     * calls onUserChanged. For example, with ("a", 1) recorded, ("b", 1) calls onUserChanged,
     * while a repeat of ("a", 1) calls nothing.
     */
    private final ClientManager.LoginStatusListener loginStatusListener = new ClientManager.LoginStatusListener() {
        @Override
        public void onLoginStatusChanged(String userId, int userSource, boolean success) {
            if (success) {
                if (TextUtils.isEmpty(loginUserId) || loginSource < 0) {
                    loginUserId = userId;
                    loginSource = userSource;
                    onLoggedIn();
                } else if (!TextUtils.equals(loginUserId, userId) || loginSource != userSource) {
                    loginUserId = userId;
                    loginSource = userSource;
                    onUserChanged();
                }
            } else {
                loginUserId = "";
                loginSource = -1;
                onLoggedOut();
            }
        }
    };

    protected BaseVM(WChatClient chatClient, String key) {
        this.chatClient = chatClient;
        this.key = key;
    }

    protected BaseVM(String key) {
        this.key = key;
        chatClient = WChatClient.at(0);
    }

    protected String getKey() {
        return key;
    }

    @CallSuper
    protected void init() {
        if (chatClient == null) {
            return;
        }
        // Recording the user before registering the listener means a later success for the same
        // user is not reported a second time.
        if (chatClient.isLoggedIn()) {
            loginUserId = chatClient.getUserId();
            loginSource = chatClient.getSource();
            onLoggedIn();
        }
        chatClient.getClientManager().addLoginStatusListener(loginStatusListener);
    }

    @CallSuper
    protected void destroy() {
        if (chatClient == null) {
            return;
        }
        chatClient.getClientManager().removeLoginStatusListener(loginStatusListener);
    }

    protected abstract void onLoggedIn();

    protected abstract void onLoggedOut();

    protected abstract void onUserChanged();

    public WChatClient getWChatClient() {
        return chatClient;
    }

    /**
     * Runs inline when already on the main looper and otherwise posts to the shared main-thread
     * handler; a null runnable is ignored.
     */
    protected void runOnMainThread(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

}
