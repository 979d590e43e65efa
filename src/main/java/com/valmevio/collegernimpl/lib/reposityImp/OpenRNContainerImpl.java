/*
 * Starts the college RN activity for a jump request and picks the target and bundle id from the
 * request. With a debug IP address, the address is corrected and saved for RN debugging, and the
 * test activity opens with bundle "900". Otherwise debugging is switched off and the normal
 * activity opens with the request's bundle id, else the stored one, else "900". The request's
 * control and setting objects supply the launch mode flags, the transition and whether the host
 * finishes.
 */
package com.valmevio.collegernimpl.lib.reposityImp;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.valmevio.collegernimpl.kit.activities.CollegeActivity;
import com.valmevio.collegernimpl.kit.activities.CollegeTestActivity;
import com.valmevio.collegernimpl.lib.interfaces.IOpenRNContainer;
import com.valmevio.collegernimpl.lib.model.JumpProtocolParams;
import com.valmevio.collegernimpl.lib.model.RNContainerBean;
import com.valmevio.collegernimpl.lib.model.RouterControl;
import com.valmevio.collegernimpl.lib.model.RouterUiConfig;
import com.valmevio.collegernimpl.lib.utils.RNDebugAddressValid;
import com.valmevio.datastorageimpl.lib.utils.DBStorage;
import com.dortefen.rn.debug.WubaRNDebugSupport;
import com.dortefen.rn.switcher.RNDebugSwitcher;


/**
 * 打开rn容器
 **/
public class OpenRNContainerImpl implements IOpenRNContainer {
    /**
     * Host activity that starts each container intent and may be finished after a successful
     * start.
     */
    private Activity activity;
    /**
     * Created on the first deprecated JSON call and kept for later calls; serializeNulls only
     * affects writing JSON, not the parsing done here.
     */
    private Gson gson;

    public OpenRNContainerImpl(Activity activity) {
        this.activity = activity;
    }

    /**
     * Parses params into RNContainerBean and opens CollegeActivity with only a bundle id: the
     * bean's, else the stored "bundleId", else "900". For example, an empty bean id with a stored
     * "12" opens with "12". No protocol, launch mode or transition is applied on this path.
     */
    @Override
    @Deprecated
    public boolean openRNContainer(JsonElement params) {

        if (gson == null) {
            gson = new GsonBuilder().serializeNulls().create();
        }
        RNContainerBean rnContainerBean = gson.fromJson(params, RNContainerBean.class);
        String version = "900";
        String bundleId;

        if (!TextUtils.isEmpty(rnContainerBean.getBundleId())) {
            bundleId = rnContainerBean.getBundleId();
            version = bundleId;
            return openActivityByBundle(version);
        }


        bundleId = DBStorage.getInstance().getString("bundleId");

        if (!TextUtils.isEmpty(bundleId)) {
            version = bundleId;
            return openActivityByBundle(version);
        }

        return openActivityByBundle(version);
    }

    @Override
    public boolean openRNContainer(JumpProtocolParams jumpProtocolParams) {

        // A null or empty bundle id from the protocol falls back to the stored id, then "900".
        String bundleId = jumpProtocolParams.getBundleId();
        String ipAddress = jumpProtocolParams.getIpAddress();

        // Without an address, the debug switcher is turned off before the normal activity starts.
        if (TextUtils.isEmpty(ipAddress)) {
            //关闭rn调试协议
            RNDebugSwitcher.getInstance().turnOff();
            return openActivityWithFallback(jumpProtocolParams, bundleId);
        }

        // The address is corrected and saved against the host activity before the test activity
        // starts; the request's bundle id is not used on this path.
        RNDebugAddressValid rnDebugAddressValid = new RNDebugAddressValid(ipAddress);
        String legalAddress = rnDebugAddressValid.modifyCorrectAddress();
        WubaRNDebugSupport.getInstance().saveServerIP(activity, legalAddress);
        //调试地址存在时打开测试容器的默认bundle
        return openTestDefault(jumpProtocolParams);
    }

    private boolean openTestDefault(JumpProtocolParams jumpProtocolParams) {
        return openTestActivity(jumpProtocolParams, "900");
    }

    /**
     * A non-empty bundleId argument is the request's own value, so openActivity reads it from the
     * request again.
     */
    private boolean openActivityWithFallback(JumpProtocolParams jumpProtocolParams, String bundleId) {
        if (!TextUtils.isEmpty(bundleId)) {
            return openActivity(jumpProtocolParams, jumpProtocolParams.getBundleId());
        }

        //协议没有bundleid 则获取缓存
        bundleId = DBStorage.getInstance().getString("bundleId");

        if (!TextUtils.isEmpty(bundleId)) {
            return openActivity(jumpProtocolParams, bundleId);
        }

        return openActivity(jumpProtocolParams, "900");
    }


    @Deprecated
    private boolean openActivityByBundle(String id) {
        Intent intent = new Intent(activity, CollegeActivity.class);
        intent.putExtra("bundleId", id);

        // If no activity resolves the intent, nothing starts and false is returned.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
            return true;
        }

        return false;
    }

    /**
     * Both modes add FLAG_ACTIVITY_NEW_TASK together with a clearing flag; any other value adds no
     * flags.
     */
    private void applyLaunchMode(Intent intent, String launchMode) {
        switch (launchMode) {
            case "clearTask":
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                break;
            case "clearTop":
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                break;
        }
    }


    /**
     * Same as openActivityByBundle, but also passes the protocol as configProtocol.
     */
    @Deprecated
    private boolean openActivityByProtocol(String protocol, String id) {
        Intent intent = new Intent(activity, CollegeActivity.class);
        intent.putExtra("bundleId", id);
        intent.putExtra("configProtocol", protocol);

        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
            return true;
        }

        return false;
    }

    private boolean openActivity(JumpProtocolParams jumpProtocolParams, String version) {
        Intent intent = new Intent(activity, CollegeActivity.class);
        // The casts expect the request to hold RouterControl and RouterUiConfig objects. A missing
        // control is replaced by a default RouterControl, so the launch mode and finish flag still
        // read values.
        RouterControl control = (RouterControl) jumpProtocolParams.getControl();
        RouterUiConfig setting = (RouterUiConfig) jumpProtocolParams.getSetting();

        if (control == null) {
            control = new RouterControl();
        }

        intent.putExtra("bundleId", version);
        intent.putExtra("configProtocol", jumpProtocolParams.getProtocol());
        applyLaunchMode(intent, control.getLaunchMode());

        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
            // The transition override must come after startActivity to take effect, and the host
            // is finished only after a successful start.
            applyTransition(setting);
            if (control.isFinish()) {
                activity.finish();
            }
            return true;
        }

        return false;
    }

    private void applyTransition(RouterUiConfig setting) {
        if (setting == null){
            return;
        }

        // A false transAnimation disables both the enter and exit animation; a null setting keeps
        // the system default.
        if (!setting.getTransAnimation()){
            activity.overridePendingTransition(0, 0);
        }
    }


    /**
     * Mirrors openActivity step for step but targets CollegeTestActivity.
     */
    private boolean openTestActivity(JumpProtocolParams jumpProtocolParams, String version) {
        Intent intent = new Intent(activity, CollegeTestActivity.class);
        RouterControl control = (RouterControl) jumpProtocolParams.getControl();
        RouterUiConfig setting = (RouterUiConfig) jumpProtocolParams.getSetting();

        if (control == null) {
            control = new RouterControl();
        }

        intent.putExtra("bundleId", version);
        intent.putExtra("configProtocol", jumpProtocolParams.getProtocol());
        applyLaunchMode(intent, control.getLaunchMode());

        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);

            applyTransition(setting);
            if (control.isFinish()) {
                activity.finish();
            }
            return true;
        }

        return false;
    }


}
