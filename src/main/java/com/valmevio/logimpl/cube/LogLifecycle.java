/*
 * Sets up and tags two crash reporters in response to app lifecycle events. On app start, which
 * this class subscribes to asynchronously, both reporters are initialised. Once the privacy terms
 * are agreed, Bugly gets the device model. On login, the WBCrashLog reporter is bound to the user
 * id.
 */
package com.valmevio.logimpl.cube;

import android.os.Build;

import com.valmevio.logimpl.crashlog.BuglyCrashLog;
import com.valmevio.logimpl.crashlog.ICrashLog;
import com.valmevio.logimpl.crashlog.WBCrashLog;
import com.dortefen.androidcomponent.annotation.Subscribe;
import com.dortefen.androidcomponent.event.AppStartEvent;
import com.dortefen.androidcomponent.event.LoginEvent;
import com.dortefen.androidcomponent.event.PrivacyRuleEvent;
import com.dortefen.androidcomponent.subscribeevent.SubScribeService;

public class LogLifecycle extends SubScribeService {
    @Override
    @Subscribe(async = true)
    public void onAppCreate(AppStartEvent event){
        // Initialisation runs off the start event's thread because of async = true.
        initCrashLogs();
    }
    @Override
    public void onPrivacyAgree(PrivacyRuleEvent event) {
        // The device model is handed to Bugly only in the privacy event, not during init.
        BuglyCrashLog.getInstance().setDeviceMode(event.getApplication(), Build.MODEL);
    }
    @Override
    public void onLogin(LoginEvent event) {
        // Only WBCrashLog is bound to the logged-in user; Bugly keeps the tag set at start.
        WBCrashLog.getInstance().bindUserTag(event.getUserId());
    }

    /**
     * Bugly is set up before WBCrashLog; each gets init() on its shared instance.
     */
    private static void initCrashLogs() {
        ICrashLog buglyLog = BuglyCrashLog.getInstance();
        buglyLog.init();
        // Bugly is bound with an empty user tag at start, and nothing here rebinds it later.
        buglyLog.bindUserTag("");

        ICrashLog wbLog = WBCrashLog.getInstance();
        wbLog.init();
    }
}
