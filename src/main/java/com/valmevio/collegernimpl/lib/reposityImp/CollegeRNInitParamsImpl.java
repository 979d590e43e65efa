/*
 * Returns the jump protocol for an RN page. It first tries the RN fragment of the current
 * activity, when that activity is an RN container and the fragment is attached. Otherwise it falls
 * back to the newest entry of the shared jump protocol cache.
 */
package com.valmevio.collegernimpl.lib.reposityImp;

import android.app.Activity;
import android.text.TextUtils;

import com.valmevio.basekit.kit.basekit.ActivityManagers;
import com.valmevio.collegernimpl.kit.fragments.CollegeRNFragment;
import com.valmevio.collegernimpl.kit.interfaces.IRNCollegeContainer;
import com.valmevio.collegernimpl.lib.interfaces.IRNInitParams;
import com.valmevio.logimpl.log.CollegeAndroidLog;

public class CollegeRNInitParamsImpl implements IRNInitParams {

    /**
     * Kept between calls, so when no attached fragment is found, a non-empty value from an earlier
     * call is returned without reading the cache.
     */
    private String protocol = null;

    public CollegeRNInitParamsImpl() {
        CollegeAndroidLog.getInstance().tag("CollegeRN");
    }

    @Override
    public String obtainParams() {
        CollegeRNFragment currentRNFragment = null;
        Activity currentActivity = ActivityManagers.Companion.getINSTANCE().getCurrentActivity();


        CollegeAndroidLog.getInstance().d("get the protocol from the rn container router");

        if (currentActivity instanceof IRNCollegeContainer) {
            CollegeAndroidLog.getInstance().d("current activity  is rn container");
            currentRNFragment = ((IRNCollegeContainer) currentActivity).getCurrentRNFragment();
        }


        // isAdded keeps the protocol from being read from a fragment that is not attached to its
        // activity.
        if (currentRNFragment != null && currentRNFragment.isAdded()) {
            CollegeAndroidLog.getInstance().d("current activity fragment is add and not null");
            protocol = currentRNFragment.getCollegeProtocol();
            CollegeAndroidLog.getInstance().d("protocol from the container %s", protocol);
        }

        // 容器未提供协议时从缓存获取
        if (TextUtils.isEmpty(protocol)) {
            protocol = getCachedProtocol();
            CollegeAndroidLog.getInstance().d("protocol from the cache %s", protocol);
        }

        return protocol;
    }

    private String getCachedProtocol() {
        CollegeAndroidLog.getInstance().d("use the cache to get protocol");
        String content = CollegeJumpProtocolCacheImpl.getInstance().getContent();
        if (!TextUtils.isEmpty(content)) {
            return content;
        }

        // Null, not an empty string, when the cache holds nothing, so obtainParams may return
        // null.
        return null;
    }
}
