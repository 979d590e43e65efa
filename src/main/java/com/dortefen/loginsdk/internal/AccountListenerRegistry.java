package com.dortefen.loginsdk.internal;

import com.dortefen.loginsdk.model.PassportCommonBean;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The AccountChangeListeners of the open pages; UserCenter tells them each finished login.
 */
public class AccountListenerRegistry {
    private static final List<AccountChangeListener> listeners = new CopyOnWriteArrayList<>();

    public static void register(AccountChangeListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void unregister(AccountChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * phoneLogin marks a login by phone and code, which also reaches onPhoneLoginFinished.
     */
    public static void notifyLogin(boolean result, String source, PassportCommonBean bean, boolean phoneLogin) {
        for (AccountChangeListener listener : listeners) {
            if (phoneLogin) {
                listener.onPhoneLoginFinished(result, source, bean);
            }
            listener.onLoginFinished(result, source, bean);
        }
    }
}
