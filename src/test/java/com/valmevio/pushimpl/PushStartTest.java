package com.valmevio.pushimpl;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;

import com.dortefen.jiuyetong.BridgeCall;
import com.dortefen.wbpush.activity.WPushGActivity;
import com.mob.MobSDK;
import com.mob.pushsdk.MobPush;
import com.valmevio.pushapi.routerpath.PushServicePath;
import com.valmevio.pushimpl.PushTestSupport.Page;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 1: after the privacy agree PushLifeCycle starts push; the college://push routes drive the
 * push SDK. Then the providers' rules.
 */
@RunWith(RobolectricTestRunner.class)
public class PushStartTest {

    private ActivityController<Page> page;

    @Before
    public void agreeAndOpenAPage() {
        PushTestSupport.freshProcess();
        PushTestSupport.agreePrivacy();
        page = Robolectric.buildActivity(Page.class).setup();
    }

    @After
    public void closePage() {
        page.pause().stop().destroy();
    }

    @Test
    public void privacyAgreeStartsPushAndTheRoutesReachTheSdk() {
        // The privacy agree has granted the SDK policy and given a registration id. The second
        // push SDK is initialised with WPushGActivity as its push activity.
        assertTrue(MobSDK.isPolicyGranted());
        assertNotNull(MobPush.standInRegistrationId());
        assertTrue(com.igexin.sdk.PushManager.getInstance().isInitialized());
        assertEquals(WPushGActivity.class, com.igexin.sdk.PushManager.getInstance().getRegisteredPushActivity());

        // userID and source are joined with '@' into a single tag, and the success map reports
        // code 0.
        BridgeCall user = BridgeCall.call(page.get(), PushServicePath.SET_USER_ID, "{\"userID\":\"u42\",\"source\":\"employ\"}");
        assertEquals(0, user.success.get("code"));
        assertEquals(Collections.singletonList("u42@employ"), MobPush.standInTags());

        BridgeCall alias = BridgeCall.call(page.get(), PushServicePath.SET_ALIAS, "{\"alias\":\"a42\"}");
        assertEquals("set alias success", alias.success.get("message"));
        assertEquals("a42", MobPush.standInAlias());

        // Null params are accepted here, and unbinding empties the tags.
        BridgeCall.call(page.get(), PushServicePath.UN_BIND_USER, null);
        assertTrue(MobPush.standInTags().isEmpty());

        // configPush on EMUI connects the push service again and registers the channels
        ShadowBuild.setManufacturer("HUAWEI");
        // Push is stopped first, so the reconnect done by the route can be seen.
        MobPush.stopPush();
        BridgeCall.call(page.get(), PushServicePath.CONFIG_PUSH, null);
        assertFalse(MobPush.isPushStopped());
        NotificationManager nm = PushTestSupport.notificationManager();
        assertEquals("推送通知", nm.getNotificationChannel("employ").getName());
        assertEquals("新消息通知", nm.getNotificationChannel("im-notification").getName());
        // With this manufacturer, configPush creates the employ and im-notification channels but
        // not high_system.
        assertNull(nm.getNotificationChannel("high_system"));

        // configPermission on OPPO with notifications off sends the user to the settings
        ShadowBuild.setManufacturer("OPPO");
        // Notifications are switched off, so configPermission opens the app's notification
        // settings instead of doing nothing.
        shadowOf(nm).setNotificationsEnabled(false);
        BridgeCall.call(page.get(), PushServicePath.CONFIG_PERMISSION, null);
        // This is the first activity started since the launcher's intents were drained in
        // agreePrivacy.
        Intent settings = PushTestSupport.started().get(0);
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
    }

    @Test
    public void userAndAliasRoutesRefuseEmptyValuesAndKeepWhatIsBound() {
        // Without a source, the tag is the bare userID.
        BridgeCall.call(page.get(), PushServicePath.SET_USER_ID, "{\"userID\":\"u7\"}");
        assertEquals(Collections.singletonList("u7"), MobPush.standInTags());

        BridgeCall noUser = BridgeCall.call(page.get(), PushServicePath.SET_USER_ID, "{\"source\":\"employ\"}");
        // A missing userID gives no success map and a failure message. Null params fail with code
        // -1. Neither call touches the bound tag.
        assertNull(noUser.success);
        assertTrue(noUser.failMessage.contains("set user id failure"));
        BridgeCall noParams = BridgeCall.call(page.get(), PushServicePath.SET_USER_ID, null);
        assertTrue(noParams.failMessage.contains("\"code\":-1"));
        assertEquals(Collections.singletonList("u7"), MobPush.standInTags());

        BridgeCall.call(page.get(), PushServicePath.SET_ALIAS, "{\"alias\":\"kept\"}");
        BridgeCall emptyAlias = BridgeCall.call(page.get(), PushServicePath.SET_ALIAS, "{\"alias\":\"\"}");
        // An empty alias is refused, and the alias bound before stays.
        assertTrue(emptyAlias.failMessage.contains("info is empty"));
        assertEquals("kept", MobPush.standInAlias());
    }

    @Test
    public void configPushAddsTheMiuiChannelAndConnectsOnlyOnEmui() {
        // With this manufacturer, configPush leaves a stopped push stopped, adds the high_system
        // channel, and makes employ at default importance.
        ShadowBuild.setManufacturer("Xiaomi");
        MobPush.stopPush();
        BridgeCall.call(page.get(), PushServicePath.CONFIG_PUSH, null);
        assertTrue(MobPush.isPushStopped());
        NotificationManager nm = PushTestSupport.notificationManager();
        assertEquals("服务提醒", nm.getNotificationChannel("high_system").getName());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, nm.getNotificationChannel("employ").getImportance());
        // Push is restarted because SDK state carries over to the tests that follow in the same
        // JVM.
        MobPush.restartPush();
    }

    @Test
    public void configPermissionOnVivoPromptsOnlyWhenThePushChannelIsOff() {
        // With this manufacturer, configPermission works with the flexibleemployment channel.
        ShadowBuild.setManufacturer("vivo");
        NotificationManager nm = PushTestSupport.notificationManager();

        // the channel is made, high, and notifications are on: no prompt
        BridgeCall.call(page.get(), PushServicePath.CONFIG_PERMISSION, null);
        // The route created the channel at high importance, and notifications are on, so no dialog
        // appears.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("flexibleemployment").getImportance());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // the user turned the channel off: the prompt sends to the settings
        nm.deleteNotificationChannel("flexibleemployment");
        nm.createNotificationChannel(new NotificationChannel("flexibleemployment", "推送通知", NotificationManager.IMPORTANCE_NONE));
        BridgeCall.call(page.get(), PushServicePath.CONFIG_PERMISSION, null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        // The positive button sends the user to the notification settings. idle() lets the start
        // go through before the queue is read.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PushTestSupport.idle();
        Intent settings = PushTestSupport.started().get(0);
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        // The settings intent names this app's package, so the screen opens on this app's
        // notifications.
        assertEquals(page.get().getPackageName(), settings.getStringExtra("android.provider.extra.APP_PACKAGE"));
    }
}
