/*
 * Static entry point that stores one pending share (kind, platform code, bean and listener) in
 * static fields and then runs it. Each public share method overwrites those fields and calls
 * action. action picks a platform instance, checks that its app is installed, and dispatches by
 * kind. The chosen instance stays stored so handleResult can pass WeChat's reply Intent to it, and
 * recycle clears this state; only one share is tracked at a time.
 */
package com.dortefen.collegeshareimp.kit.utils;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.valmevio.cofigkit.kit.ConfigStorage;
import com.dortefen.collegeshareapi.interfaces.IShareListener;
import com.dortefen.collegeshareimp.kit.config.ShareConfig;
import com.dortefen.collegeshareimp.kit.manager.ShareManager;
import com.dortefen.collegeshareimp.kit.share.ShareInstance;
import com.dortefen.collegeshareimp.kit.share.WXShareInstance;
import com.dortefen.collegeshareimp.lib.model.ShareBean;

/**
 * 分享代理
 */
public class ShareProxy {

    /**
     * These kind codes match ShareBean.TYPE_* values 1 to 4, so a bean's own type can drive the
     * switch in action.
     */
    private static final int TYPE_IMAGE = 1;
    private static final int TYPE_TEXT = 2;
    private static final int TYPE_URL = 3;
    private static final int TYPE_APPLETS = 4;

    public static final int requestCode = 0x7B;

    private static int type;
    private static int platform;
    /**
     * Public because WXShareInstance.handleResult reports replies through it. It must be non-null
     * when action runs.
     */
    public static IShareListener listener;
    private static ShareBean shareBean;
    private static ShareInstance instance;

    public static void action(Context context) {
        if (listener == null) {
            throw new RuntimeException("the share listener have to be set");
        }

        instance = createInstance(platform, context);
        if (instance == null) {
            listener.shareFailure();
            return;
        }

        if (!instance.isInstall(context)) {
            Toast.makeText(context, instance.getMsg(), Toast.LENGTH_SHORT).show();
            listener.shareFailure();
            return;
        }

        // A type outside 1 to 4 matches no case, so nothing is sent and the listener is never
        // called.
        switch (type) {
            case TYPE_IMAGE:
                instance.shareImage(platform, context, shareBean, listener);
                break;
            case TYPE_TEXT:
                instance.shareText(platform, context, shareBean, listener);
                break;
            case TYPE_URL:
                instance.shareUrl(platform, shareBean, context, listener);
                break;
            case TYPE_APPLETS:
                instance.shareApplets(platform, context, shareBean, listener);
                break;
        }
    }

    public static void shareText(Context context, int platform, ShareBean bean, IShareListener listener) {
        ShareProxy.type = TYPE_TEXT;
        ShareProxy.platform = platform;
        ShareProxy.shareBean = bean;
        ShareProxy.listener = listener;

        action(context);
    }

    public static void shareImage(Context context, int platform, ShareBean bean, IShareListener listener) {
        ShareProxy.type = TYPE_IMAGE;
        ShareProxy.platform = platform;
        ShareProxy.shareBean = bean;
        ShareProxy.listener = listener;

        action(context);
    }

    public static void shareUrl(Context context, int platform, ShareBean bean, IShareListener listener) {
        ShareProxy.type = TYPE_URL;
        ShareProxy.platform = platform;
        ShareProxy.shareBean = bean;
        ShareProxy.listener = listener;

        action(context);
    }

    public static void shareApplets(Context context, int platform, ShareBean bean, IShareListener listener) {
        // Unlike the other entry points, the kind comes from the bean, so a bean whose type is
        // TYPE_URL is shared as a link.
        ShareProxy.type = bean.getType();
        ShareProxy.platform = platform;
        ShareProxy.shareBean = bean;
        ShareProxy.listener = listener;

        action(context);
    }

    private static ShareInstance createInstance(int plat, Context context) {
        // Only platform codes 3 and 4 (ShareBean.TYPE_URL and TYPE_APPLETS) map to WeChat. Any
        // other code returns null, which action reports as failure.
        switch (plat) {
            case ShareBean.TYPE_URL:
            case ShareBean.TYPE_APPLETS:
                // Reads ShareManager.config: init (first call only) with the app's WeChat id.
                ShareManager.init(context.getApplicationContext(), new ShareConfig(ConfigStorage.getInstance().getWXId()));
                return new WXShareInstance(context, ShareManager.config.getWxId());
            default:
                return null;
        }
    }

    public static void handleResult(Intent intent) {
        // Does nothing before the first share or after recycle, since instance is null then.
        if (instance != null && intent != null) {
            instance.handleResult(intent);
        }
    }

    public static void recycle() {
        listener = null;
        shareBean = null;
        if (instance != null) {
            instance.recycle();
        }
        // Nulled last, so later handleResult calls are ignored until the next share sets a new
        // instance.
        instance = null;
    }

}
