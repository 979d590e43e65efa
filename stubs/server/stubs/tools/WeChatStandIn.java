package stubs.tools;

import com.dortefen.collegeshareimp.kit.config.ShareConfig;
import com.dortefen.collegeshareimp.kit.manager.ShareManager;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the WeChat app (a host app that is not installed here): install() sets up the
 * share module's WeChat API as the app would and then puts in its place an IWXAPI that says WeChat
 * is installed and keeps every request sent to it, the SDK's own request objects, in sent.
 * answer(errCode) is the intent WeChat comes back with (to hand to handleResult), which the
 * stand-in reads as the SDK does.
 */
public class WeChatStandIn {
    public final List<BaseReq> sent = new ArrayList<>();

    public static WeChatStandIn install(Context context, String appId) {
        ShareManager.init(context.getApplicationContext(), new ShareConfig(appId));
        WeChatStandIn weChat = new WeChatStandIn();
        ShareManager.wxApi = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "isWXAppInstalled":
                        case "registerApp":
                            return true;
                        case "sendReq":
                            weChat.sent.add((BaseReq) args[0]);
                            return true;
                        case "handleIntent":
                            ((IWXAPIEventHandler) args[1]).onResp(new SendMessageToWX.Resp(((Intent) args[0]).getExtras()));
                            return true;
                        case "getWXAppSupportAPI":
                            return 0x28000000;
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        case "toString":
                            return "WeChatStandIn";
                        default:
                            Class<?> type = method.getReturnType();
                            return type == boolean.class ? Boolean.FALSE : type == int.class ? 0 : null;
                    }
                });
        return weChat;
    }

    /** The intent WeChat sends back after a share, with the given BaseResp.ErrCode. */
    public static Intent answer(int errCode) {
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = errCode;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        return new Intent().putExtras(bundle);
    }
}
