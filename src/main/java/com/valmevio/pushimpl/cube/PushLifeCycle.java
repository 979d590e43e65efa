/*
 * Hooks push setup into app lifecycle events and replays a push that could not be routed when it
 * arrived. Push SDK initialization waits for privacy agreement: onPrivacyAgree builds a PushConfig
 * from ConfigStorage values, registers a PushProxyListener, and then calls initPush with the
 * application. onMainPageInit is subscribed to MainPageEvent. It takes the pending PushSendBean
 * that PushEventProcessor left in the PushManager singleton, routes it through
 * PushRouterDistribution, and clears it, so each stored push is replayed at most once.
 */
package com.valmevio.pushimpl.cube;

import android.util.Log;

import com.valmevio.cofigkit.kit.ConfigStorage;
import com.valmevio.pushapi.events.MainPageEvent;
import com.valmevio.pushimpl.kit.listeners.PushProxyListener;
import com.valmevio.pushimpl.kit.utils.PushManager;
import com.valmevio.pushimpl.kit.utils.PushRouterDistribution;
import com.valmevio.pushimpl.lib.model.PushSendBean;
import com.dortefen.androidcomponent.annotation.Subscribe;
import com.dortefen.androidcomponent.event.AppExitEvent;
import com.dortefen.androidcomponent.event.AppStartEvent;
import com.dortefen.androidcomponent.event.PrivacyRuleEvent;
import com.dortefen.androidcomponent.subscribeevent.SubScribeService;
import com.dortefen.wbpush.Push;
import com.dortefen.wbpush.PushConfig;

public class PushLifeCycle extends SubScribeService {

    /**
     * Created lazily the first time a pending message exists, then reused for later main-page
     * events.
     */
    private PushRouterDistribution pushRouter;

    @Override
    public void onAppCreate(AppStartEvent event) {
        super.onAppCreate(event);
        Log.d("PushLife", "push is init");

    }

    @Override
    public void onPrivacyAgree(PrivacyRuleEvent event) {
        super.onPrivacyAgree(event);

        initPush(event);
    }

    @Override
    public void onAppExit(AppExitEvent event) {
        super.onAppExit(event);
    }

    @Subscribe
    public void onMainPageInit(MainPageEvent event) {
        PushSendBean msg = PushManager.getInstance().getPushMessage();
        // Most main-page events find nothing stored and return at once.
        if (msg == null) {
            return;
        }
        if (pushRouter == null) {
            pushRouter = new PushRouterDistribution();
        }
        pushRouter.goToPage(msg);
        // Cleared after routing so that a later main-page event does not open the same push again.
        PushManager.getInstance().setPushMessage(null);
    }

    /**
     * Each call adds another PushProxyListener, so this relies on privacy agreement being reported
     * once per process.
     */
    private void initPush(PrivacyRuleEvent event) {
        PushConfig pushConfig = new PushConfig()
                .setAppId(ConfigStorage.Companion.getInstance().getConfigPushSdk().getAppId())
                .setAppKey(ConfigStorage.Companion.getInstance().getConfigPushSdk().getAppKey())
                .setAppPn("")
                .setEnableLog(ConfigStorage.Companion.getInstance().getIsDebug())
                .setOnlineEnvironment(true)
                .setEnableJump(true);
        Push.getInstance().addPushListener(new PushProxyListener());
        Push.getInstance().initPush(event.getApplication(), pushConfig);
    }

}
