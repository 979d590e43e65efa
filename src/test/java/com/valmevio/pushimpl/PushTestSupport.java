package com.valmevio.pushimpl;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.dortefen.androidcomponent.annotation.Subscribe;
import com.dortefen.androidcomponent.subscribeevent.LifecycleScribeService;
import com.dortefen.jiuyetong.LauncherActivity;
import com.dortefen.mobile.middle.mis.base.route.Warehouse;
import com.dortefen.wbpush.activity.WPushGActivity;
import com.mob.pushsdk.MobPush;
import com.mob.pushsdk.MobPushCustomMessage;
import com.valmevio.basekit.kit.basekit.BaseActivity;
import com.valmevio.pushapi.events.PushMessageArrivedEvent;
import com.valmevio.pushapi.events.PushNotificationClickedEvent;
import com.valmevio.pushimpl.kit.utils.PushManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** What the push tests share: the privacy agree, a message from MobPush, a notification click. */
final class PushTestSupport {

    private PushTestSupport() {
    }

    /**
     * Each test class runs in a JVM of its own, but its tests share it: a test starts with no push
     * waiting for the main page.
     */
    static void freshProcess() {
        PushManager.getInstance().setPushMessage(null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Agrees in the launcher's privacy dialog, as a user does, then leaves the launcher. Once an
     * earlier test of the JVM agreed, the agreement is stored: the app's start told the parts, and
     * the launcher shows no dialog.
     */
    static void agreePrivacy() {
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        if (dialog != null) {
            try {
                DialogActionExtKt.getActionButton(dialog, WhichButton.POSITIVE).performClick();
            } catch (NullPointerException e) {
                // without the web part there is no college://web/openWeb for the main page; the
                // privacy event is posted before that
                if (Warehouse.providerTable.containsKey("college://web/openWeb")) {
                    throw e;
                }
            }
        }
        idle();
        launcher.pause().stop().destroy();
        // the main page it opened is not needed here
        started();
    }

    /** A custom message as the MobPush server sends it: title, content and custom_content. */
    static void deliverMobMessage(String title, String content, String customContent) {
        HashMap<String, String> extras = new HashMap<>();
        if (title != null) {
            extras.put("title", title);
        }
        if (content != null) {
            extras.put("content", content);
        }
        if (customContent != null) {
            extras.put("custom_content", customContent);
        }
        MobPush.deliverCustomMessage(new MobPushCustomMessage(content, "mob-msg", extras));
        idle();
    }

    /** custom_content of a message whose content opens college://target/action. */
    static String customContent(String target, String action, String dataJson, boolean passThrough, int contentType) {
        return "{\"messageId\":\"m-1\",\"messageContentType\":" + contentType + ",\"messageContent\":{\"target\":\""
                + target + "\",\"action\":\"" + action + "\",\"data\":" + dataJson + ",\"isPassThrough\":"
                + passThrough + "}}";
    }

    static NotificationManager notificationManager() {
        return (NotificationManager) ApplicationProvider.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static List<Notification> notifications() {
        return shadowOf(notificationManager()).getAllNotifications();
    }

    /** Clicks a notification: its content intent opens WPushGActivity, which finishes at once. */
    static WPushGActivity click(Notification notification) {
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        WPushGActivity activity = Robolectric.buildActivity(WPushGActivity.class, intent).create().get();
        idle();
        return activity;
    }

    /** The activities started since the last call, oldest first. */
    static List<Intent> started() {
        List<Intent> intents = new ArrayList<>();
        Application app = ApplicationProvider.getApplicationContext();
        for (Intent next = shadowOf(app).getNextStartedActivity(); next != null; next = shadowOf(app).getNextStartedActivity()) {
            intents.add(next);
        }
        return intents;
    }

    /** A page of the app (tracked by ActivityManagers as every BaseActivity). */
    public static class Page extends BaseActivity {
        @Override
        public int getLayoutId() {
            return android.R.layout.simple_list_item_1;
        }

        @Override
        public void initView() {
        }

        @Override
        public void initListeners() {
        }

        @Override
        public void initData() {
        }

        @Override
        public void initViewModel() {
        }
    }

    /** A page's lifecycle fragment that records the push events posted while the page lives. */
    public static class PushEvents extends LifecycleScribeService {
        final List<PushMessageArrivedEvent> arrived = new ArrayList<>();
        final List<PushNotificationClickedEvent> clicked = new ArrayList<>();

        @Subscribe
        public void onArrived(PushMessageArrivedEvent event) {
            arrived.add(event);
        }

        @Subscribe
        public void onClicked(PushNotificationClickedEvent event) {
            clicked.add(event);
        }

        @Override
        public void componentCreate() {
        }

        @Override
        public void componentExit() {
        }

        static PushEvents on(BaseActivity page) {
            PushEvents events = new PushEvents();
            events.injectIfNeededIn(page);
            return events;
        }
    }
}
