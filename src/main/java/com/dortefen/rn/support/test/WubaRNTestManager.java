/*
 * Holds a process-wide singleton that init configures with a default test bundle id and the
 * callback that opens the React Native page. The test activities read both through package-private
 * getters.
 */
package com.dortefen.rn.support.test;

import android.content.Context;
import android.content.Intent;

public final class WubaRNTestManager {
    public interface IRNActivityStarter {
        void start(Context context, String jsonData);
    }

    /**
     * Stays empty until init is called.
     */
    private String defTestBundleId = "";

    private IRNActivityStarter activityStarter;

    private static class Holder {
        /**
         * Created when Holder is first loaded, which happens on the first getInstance call.
         */
        private static WubaRNTestManager instance = new WubaRNTestManager();
    }

    public static WubaRNTestManager getInstance() {
        return Holder.instance;
    }

    private WubaRNTestManager() {
    }

    /**
     * 初始化方法
     *
     * @param testBundleId    测试 bundleId
     * @param rnActivityStarter 用于启动 RN 测试页面
     */
    public void init(String testBundleId, IRNActivityStarter rnActivityStarter) {
        defTestBundleId = testBundleId;
        activityStarter = rnActivityStarter;
    }

    String getTestBundleId() {
        return defTestBundleId;
    }

    IRNActivityStarter getActivityStarter() {
        return activityStarter;
    }

    /**
     * 打开 RN 测试页面
     */
    public void startRNTestActivity(Context context) {
        context.startActivity(new Intent(context, RNTestActivity.class));
    }
}
