// Stand-in for the MobPush SDK (com.mob.pushsdk), which no registry here serves: only the members
// the app calls, plus deliverCustomMessage, which a test or the start command calls to hand the
// registered receivers a message as the MobPush server would, and stopPush, which stands for the
// connection dropping. Alias and tags are kept here instead of on a server. Nothing answers before
// MobSDK.init and the privacy grant.
package com.mob.pushsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mob.MobSDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

public class MobPush {
    private static final List<MobPushReceiver> receivers = new ArrayList<>();
    private static final LinkedHashSet<String> tags = new LinkedHashSet<>();
    private static String alias;
    private static String registrationId;
    private static boolean stopped;

    /** Receivers added here are called on the main thread. */
    public static void addPushReceiverInMain(Context context, MobPushReceiver receiver) {
        synchronized (receivers) {
            if (!receivers.contains(receiver)) {
                receivers.add(receiver);
            }
        }
    }

    public static void getRegistrationId(final MobPushCallback<String> callback) {
        if (!ready()) {
            return;
        }
        if (registrationId == null) {
            registrationId = "mob-" + UUID.randomUUID();
        }
        final String id = registrationId;
        onMain(new Runnable() {
            @Override
            public void run() {
                callback.onCallback(id);
            }
        });
    }

    public static void setAlias(final String newAlias) {
        if (!ready()) {
            return;
        }
        alias = newAlias;
        for (final MobPushReceiver r : snapshot()) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    r.onAliasCallback(MobSDK.getContext(), newAlias, 1, 0);
                }
            });
        }
    }

    public static void deleteAlias() {
        if (!ready()) {
            return;
        }
        final String old = alias;
        alias = null;
        for (final MobPushReceiver r : snapshot()) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    r.onAliasCallback(MobSDK.getContext(), old, 2, 0);
                }
            });
        }
    }

    public static void addTags(final String[] newTags) {
        if (!ready()) {
            return;
        }
        tags.addAll(Arrays.asList(newTags));
        for (final MobPushReceiver r : snapshot()) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    r.onTagsCallback(MobSDK.getContext(), newTags, 1, 0);
                }
            });
        }
    }

    public static void cleanTags() {
        if (!ready()) {
            return;
        }
        final String[] old = tags.toArray(new String[0]);
        tags.clear();
        for (final MobPushReceiver r : snapshot()) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    r.onTagsCallback(MobSDK.getContext(), old, 3, 0);
                }
            });
        }
    }

    public static boolean isPushStopped() {
        return stopped;
    }

    public static void stopPush() {
        stopped = true;
    }

    public static void restartPush() {
        stopped = false;
    }

    /** Stand-in only: hands every registered receiver a custom (pass-through) message. */
    public static void deliverCustomMessage(final MobPushCustomMessage message) {
        if (!ready() || stopped) {
            return;
        }
        for (final MobPushReceiver r : snapshot()) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    r.onCustomMessageReceive(MobSDK.getContext(), message);
                }
            });
        }
    }

    /** Stand-in only: the alias the app set, or null. */
    public static String standInAlias() {
        return alias;
    }

    /** Stand-in only: the tags the app set. */
    public static List<String> standInTags() {
        return new ArrayList<>(tags);
    }

    /** Stand-in only: the registration id handed out, or null before one was asked for. */
    public static String standInRegistrationId() {
        return registrationId;
    }

    private static boolean ready() {
        return MobSDK.getContext() != null && MobSDK.isPolicyGranted();
    }

    private static List<MobPushReceiver> snapshot() {
        synchronized (receivers) {
            return new ArrayList<>(receivers);
        }
    }

    private static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
