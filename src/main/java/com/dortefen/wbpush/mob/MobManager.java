/*
 * Sets up the MobPush SDK once its app key and secret are present. readConfig runs from the
 * constructor and records whether both values are usable. doRegister is guarded by that flag and a
 * non-null context; it initializes the SDK, registers a MobReceiver for incoming messages and asks
 * for a registration id. The id arrives through a callback and is passed to PushDispatcher under
 * the "mob" label. grantPolicy reports the user's consent to the SDK and is not gated by the
 * configuration check.
 */
package com.dortefen.wbpush.mob;

import android.content.Context;
import android.text.TextUtils;

import com.mob.MobSDK;
import com.mob.OperationCallback;
import com.mob.pushsdk.MobPush;
import com.mob.pushsdk.MobPushCallback;
import com.dortefen.wbpush.core.PushDispatcher;
import com.dortefen.wbpush.util.Logger;

public class MobManager {
    public String tag = MobManager.class.getSimpleName();
    private Context context;
    private boolean configured;
    private MobReceiver receiver;

    public MobManager(Context context) {
        this.context = context;
        readConfig();
    }

    private void readConfig() {
        Logger.debug(tag, "readConfig ");
        String app_key = Logger.getMetaData(context, "Mob-AppKey");
        String app_secret = Logger.getMetaData(context, "Mob-AppSecret");

        // Both values must be non-empty and must differ from the literal text "null". Either one
        // failing turns doRegister into a logged no-op.
        configured = (!TextUtils.isEmpty(app_key) && !app_key.equals("null")
                &&
                !TextUtils.isEmpty(app_secret) && !app_secret.equals("null"));
        Logger.debug(tag, "readConfig  isConfigSuccess：" + configured);
    }


    public void doRegister() {
        if (context == null) {
            Logger.error(tag, "doRegister,context is empty,register has been aborted.");
            return;
        }
        Logger.debug(tag, "doRegister,isConfigSuccess：" + configured + ".");
        if (configured == false) {
            Logger.error(tag, "doRegister,information of app_key and so on  is empty.");
            return;
        }
        try {
            MobSDK.init(context);
            // The receiver is kept in a field, so the manager holds a reference to the exact
            // instance it registered.
            receiver = new MobReceiver();
            MobPush.addPushReceiverInMain(context, receiver);

            MobPush.getRegistrationId(new MobPushCallback<String>() {//获取RegistrationId
                @Override
                public void onCallback(String token) {
                    Logger.debug(tag, "MobPushCallback token:" + token);
                    // Runs later in the SDK's callback, not inside doRegister, so the token is
                    // known only after doRegister has returned.
                    PushDispatcher.getInstance().onTokenReceived("mob", token, true);
                }
            });

        } catch (Exception e) {
            Logger.error(tag, e.toString() + " in doRegister.");
        }

    }

    /*
 * 授权
 * true for agree and false for disagree
 * */
    public void grantPolicy(boolean flag) {
        Logger.debug(tag, "grantMob:" + flag);
        // Both outcomes are only logged, and nothing is reported back to the caller of
        // grantPolicy.
        MobSDK.submitPolicyGrantResult(flag, new OperationCallback<Void>() {
            @Override
            public void onComplete(Void result) {
                Logger.debug(tag, "grantMob  onComplete");
            }

            @Override
            public void onFailure(Throwable error) {
                Logger.debug(tag, "grantMob  onFailure");
            }
        });
    }
}
