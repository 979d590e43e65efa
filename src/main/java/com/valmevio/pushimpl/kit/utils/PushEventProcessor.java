/*
 * Turns raw push payloads into page navigation or app events. Each handler parses messageContent
 * as JSON into a PushMessageBean. It then routes at once through PushRouterDistribution, posts a
 * PushMessageArrivedEvent for pass-through messages, or parks a PushSendBean in the PushManager
 * singleton for PushLifeCycle to replay when the main page starts. The router and Gson instances
 * are created lazily and reused by this processor.
 */
package com.valmevio.pushimpl.kit.utils;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.valmevio.basekit.kit.basekit.ActivityManagers;
import com.valmevio.basekit.kit.basekit.BaseApplication;
import com.valmevio.pushapi.events.PushMessageArrivedEvent;
import com.valmevio.pushimpl.kit.listeners.PushActivityLifecycleCallbacks;
import com.valmevio.pushimpl.lib.model.PushMessageBean;
import com.valmevio.pushimpl.lib.model.PushSendBean;
import com.valmevio.utilimpl.appstatus.AppStatusUtil;
import com.dortefen.androidcomponent.core.SystemServer;
import com.dortefen.mobile.middle.mis.base.route.Router;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.FakeActivityDelegate;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.RequestProviderBean;
import com.dortefen.wbpush.Push;

import java.util.HashMap;

public class PushEventProcessor {

    /**
     * Lazily created by routeToPage and kept for later routings.
     */
    private PushRouterDistribution router;
    /**
     * Shared by parsing and serializing, and configured to write null map values rather than drop
     * them.
     */
    private Gson gson;

    /**
     * Chooses by process state: if the app is alive and in the foreground, it routes now and
     * returns. If the app is alive but in the background, it opens the main page route. If the app
     * was killed, it relaunches the app through its launch intent. Both non-foreground paths then
     * store the message in PushManager, so that the main-page event can route it.
     */
    public void handleNotificationOwn(Push.PushMessage pushMessage) {
        PushMessageBean msg = parseMessageBean(pushMessage.messageContent);
        if (PushActivityLifecycleCallbacks.isAppRunning(BaseApplication.Companion.getApplication(),
                BaseApplication.Companion.getApplication().getPackageName())) {
            Log.d("PushJump", "应用存活");
            if (PushActivityLifecycleCallbacks.isOnForeground()) {
                routeToPage(msg);
                return;
            } else {
                // Only brings up the main page; the actual target is reached later through the
                // message stored below.
                Router.build("college://main/Page").go(BaseApplication.Companion.getApplication());
            }
        } else {
            Log.d("PushJump", "应用杀死");
            launchApp(pushMessage);
        }
        PushManager.getInstance().setPushMessage(new PushSendBean(msg.getTarget(), msg.getAction(), serializeData(msg.getData())));
        Log.d("Message", pushMessage.toString());

    }

    /**
     * Routes at once when the app is in the foreground or an activity is still current. Otherwise
     * there is no page to route from, so the message is stored for PushLifeCycle to replay on the
     * main-page event.
     */
    public void handleNotificationClick(Push.PushMessage pushMessage) {
        Log.d("CollegePush", "handleNotificationClick: ===");
        PushMessageBean msg = parseMessageBean(pushMessage.messageContent);
        if (AppStatusUtil.isOnForeground()) {
            routeToPage(msg);
        } else {
            // Even in the background, a current activity is enough for the router to hand a host
            // to the delegate.
            if (ActivityManagers.Companion.getINSTANCE().getCurrentActivity() != null) {
                routeToPage(msg);
                return;
            }
            PushManager.getInstance().setPushMessage(new PushSendBean(msg.getTarget(), msg.getAction(), serializeData(msg.getData())));
        }
    }

    public void handleMessageArrived(Push.PushMessage pushMessage) {
        PushMessageBean msg = parseMessageBean(pushMessage.messageContent);
        // Only messages flagged as pass-through become a PushMessageArrivedEvent; other messages
        // are ignored here.
        if (msg.isPassThrough()) {
            SystemServer.postEvent(new PushMessageArrivedEvent(msg.getTarget(), msg.getAction(), serializeData(msg.getData())));
        }
    }

    /**
     * Rebuilds a PushSendBean with the data map serialized to JSON, because the router expects the
     * data as JSON text.
     */
    private void routeToPage(PushMessageBean message) {
        if (router == null) {
            router = new PushRouterDistribution();
        }
        router.goToPage(new PushSendBean(message.getTarget(), message.getAction(), serializeData(message.getData())));
    }

    /**
     * Same routing as PushRouterDistribution.tryRouteToPage, but it takes the bean with its data
     * still held as a map. It returns true only when a delegate resolves and an activity is
     * current.
     */
    @Deprecated
    private boolean goToPageViaRouter(PushMessageBean message) {
        Log.d("CollegePush", "goToPage: =====");
        String element = "college://" + message.getTarget() + "/" + message.getAction();
        FakeActivityDelegate delegate =
                (FakeActivityDelegate) Router.build(element).navigation(BaseApplication.Companion.getApplication());
        if (delegate != null) {
            Activity activity = ActivityManagers.Companion.getINSTANCE().getCurrentActivity();
            if (activity != null) {
                HashMap<Object, Object> params = new HashMap<>();
                RequestProviderBean bean = new RequestProviderBean();
                // The data map goes through JSON text to become the JsonElement used as request
                // parameters.
                bean.params = new JsonParser().parse(serializeData(message.getData()));
                bean.platform = "native";
                params.put("requestBean", bean);
                params.put("source", "push");
                delegate.onCreate(activity, params, new IRequestCallBack() {
                    @Override
                    public void onSuccess(String requestID, Object result, HashMap extra) {
                        if (extra != null) {
                            Log.d("Push", "the router deliver is success");
                        }
                    }

                    @Override
                    public void onFail(String requestID, String errorCode, String errorMsg, HashMap extra) {
                        Log.d("Push", "the router deliver is not success");
                    }

                    @Override
                    public void onProgress(String requestID, Object result, HashMap extra) {

                    }
                }, new DelegateCallBack() {
                    @Override
                    public void onCallFinish(String callId) {

                    }
                });
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the package's launch activity and passes the raw payload as the "notification" extra.
     */
    private void launchApp(Push.PushMessage pushMessage) {
        Intent launchIntent = BaseApplication.Companion.getApplication().getPackageManager().getLaunchIntentForPackage(BaseApplication.Companion.getApplication().getPackageName());
        // NEW_TASK is required because startActivity is called on the application context, not on
        // an activity.
        launchIntent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        launchIntent.putExtra("notification", pushMessage.messageContent);
        BaseApplication.Companion.getApplication().startActivity(launchIntent);
    }

    /**
     * Gson returns null for null or empty input, and that case is replaced by an empty bean, so
     * callers never get null. Malformed JSON still throws.
     */
    private PushMessageBean parseMessageBean(String message) {
        if (gson == null) {
            gson = new GsonBuilder().serializeNulls().create();
        }
        PushMessageBean data = gson.fromJson(message, PushMessageBean.class);
        if (data == null) {
            data = new PushMessageBean("", "", new HashMap<String, Object>());
        }
        return data;
    }

    /**
     * Serializes the data map to JSON text; a null map becomes the string "null".
     */
    private String serializeData(HashMap data) {
        if (gson == null) {
            gson = new GsonBuilder().serializeNulls().create();
        }
        return gson.toJson(data);
    }
}
