/*
 * Network setup that runs through the executor. StringResolver, NetWorkFactory, a config preload
 * and FileUtils are initialized in that order. An exception at any step skips the steps after it
 * and is only printed. preloadNetConfig is also called from LastInitProcessor once privacy is
 * granted.
 */
package com.dortefen.loginsdk.init;

import com.dortefen.loginsdk.config.StringResolver;
import com.dortefen.loginsdk.authcenter.NetConfigManager;
import com.dortefen.loginsdk.external.LoginSdk;
import com.dortefen.loginsdk.thread.MainThreadExecutor;
import com.dortefen.loginsdk.thread.NamedRunnable;
import com.dortefen.loginsdk.log.LOGGER;
import com.dortefen.loginsdk.login.LoginSetting;
import com.dortefen.loginsdk.network.factory.NetWorkFactory;
import com.dortefen.loginsdk.utils.FileUtils;
import com.dortefen.loginsdk.utils.NetworkUtil;

import java.util.ArrayList;

public class NetworkInitProcessor extends BaseInitProcessor {


    public NetworkInitProcessor(LoginSdk.LoginConfig config) {
        super(config, true);
    }

    @Override
    protected void doInit() {
        try {
            StringResolver.init();
            NetWorkFactory.init();

            LOGGER.d(LOG_TAG, "InitNetWork init success");

            preloadNetConfig();

            FileUtils.init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing without network. Otherwise it refreshes StringResolver right away and posts the
     * NetConfigManager load to MainThreadExecutor.
     */
    public static void preloadNetConfig() {
        if (NetworkUtil.isNetworkAvailable()) {
            StringResolver.refresh();
            MainThreadExecutor.execute(new NamedRunnable() {
                @Override
                public void run() {
                    // Read when the runnable runs, so it sees app ids set by ConfigValueProcessor
                    // before then.
                    ArrayList<String> authLoginAppIds = LoginSetting.authLoginAppIds;
                    if (authLoginAppIds != null && authLoginAppIds.size() > 0) {
                        // Local config is loaded before the remote fetch starts; with a null or
                        // empty authLoginAppIds list neither happens.
                        NetConfigManager.getInstance().loadLocal();
                        NetConfigManager.getInstance().fetchRemote();
                        LOGGER.d(LOG_TAG, "preloadNetConfig success");
                    } else {
                        LOGGER.d(LOG_TAG, "preloadNetConfig authAppId is null");
                    }
                }
            });
        }
    }
}
