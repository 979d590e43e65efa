package com.valmevio.pushimpl.kit.utils;

import android.app.Activity;
import android.util.Log;

import com.google.gson.JsonParser;
import com.valmevio.basekit.kit.basekit.ActivityManagers;
import com.valmevio.basekit.kit.basekit.BaseApplication;
import com.valmevio.pushapi.events.PushNotificationClickedEvent;
import com.valmevio.pushimpl.lib.model.PushSendBean;
import com.valmevio.utilimpl.lib.utils.GsonUtil;
import com.dortefen.androidcomponent.core.SystemServer;
import com.dortefen.mobile.middle.mis.base.route.Router;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.FakeActivityDelegate;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.RequestProviderBean;

import java.util.HashMap;

public class PushRouterDistribution {

    /**
     * Serves both live clicks from PushEventProcessor and the replay of the stored message by
     * PushLifeCycle.
     */
    public void goToPage(PushSendBean bean) {
        // tryRouteToPage is false when no delegate resolves for the URI or no activity is current;
        // the click then becomes an event.
        if (!tryRouteToPage(bean)) {
            Log.d("CollegePush", "goToPage: =====send event");
            PushNotificationClickedEvent notificationClickedEvent = new PushNotificationClickedEvent(bean.getTarget(),
                    bean.getAction(), GsonUtil.Companion.toJson(bean.getData()));
            SystemServer.postEvent(notificationClickedEvent);
        }
    }


    /**
     * 尝试通过路由的方式进行框架跳转;如果路由跳转失败则采用传统的方式进行跳转;
     *
     * @param pushMessageBean
     * @return 如果路由跳转成功则返回 true ,否则返回 false
     */
    private boolean tryRouteToPage(PushSendBean pushMessageBean) {
        Log.d("CollegePush", "goToPage: =====");
        String element = "college://" + pushMessageBean.getTarget() + "/" + pushMessageBean.getAction();
        FakeActivityDelegate delegate =
                (FakeActivityDelegate) Router.build(element).navigation(BaseApplication.Companion.getApplication());
        // A null navigation result sends the push to the event fallback.
        if (delegate != null) {
            Activity activity = ActivityManagers.Companion.getINSTANCE().getCurrentActivity();
            // The delegate needs a host activity, so without a current one the push also falls
            // back to the event.
            if (activity != null) {
                HashMap<Object, Object> params = new HashMap<>();
                RequestProviderBean bean = new RequestProviderBean();
                // The data must be JSON text; JsonParser turns it into the element passed as
                // request parameters.
                bean.params = new JsonParser().parse(pushMessageBean.getData());
                bean.platform = "native";
                params.put("requestBean", bean);
                // Marks the request as coming from a push, for the delegate's use.
                params.put("source", "push");
                // Success is reported as soon as onCreate is called. The callbacks only log, so a
                // failure the delegate reports later does not trigger the event fallback.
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
}
