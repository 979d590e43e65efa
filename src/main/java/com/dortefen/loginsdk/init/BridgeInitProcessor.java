/*
 * Plugs the SDK's own services into three static bridges: SLog logging goes to LOGGER, and
 * SLoginClient gets user ID, PPU, RSA encryption, fingerprint and app source from LoginClient,
 * RsaCryptService, NetWorkFactory and LoginSetting. NetBridge requests are turned into WuBaRequest
 * GET or POST calls whose results flow back to the RequestBuilder's callback. All of this runs
 * synchronously in start(), so the bridges are in place once start() returns.
 */
package com.dortefen.loginsdk.init;

import android.content.Context;

import com.dortefen.loginsdk.base.external.SLoginClient;
import com.dortefen.loginsdk.base.log.SLog;
import com.dortefen.loginsdk.base.net.NetBridge;
import com.dortefen.loginsdk.base.net.RequestBuilder;
import com.dortefen.loginsdk.external.LoginClient;
import com.dortefen.loginsdk.external.LoginSdk;
import com.dortefen.loginsdk.log.LOGGER;
import com.dortefen.loginsdk.login.LoginSetting;
import com.dortefen.loginsdk.network.RequestCallback;
import com.dortefen.loginsdk.network.ResponseParser;
import com.dortefen.loginsdk.network.WuBaRequest;
import com.dortefen.loginsdk.network.factory.NetWorkFactory;
import com.dortefen.uc.RsaCryptService;

public class BridgeInitProcessor extends BaseInitProcessor {


    /**
     * Passes async false, so injection happens inside start() on the caller's thread.
     */
    public BridgeInitProcessor(LoginSdk.LoginConfig config) {
        super(config, false);
    }

    @Override
    protected void doInit() {
        SLog.inject(new SLog.SLogBridge() {
            @Override
            public void d(String tag, String msg) {
                LOGGER.d(tag, msg);
            }

            @Override
            public void d(String tag, String msg, Throwable tr) {
                LOGGER.d(tag, msg, tr);
            }
        });

        // Each getter reads its source when called, not at injection, so later changes to
        // LoginSetting or LoginClient show up here.
        SLoginClient.inject(new SLoginClient.LoginClientBridge() {
            @Override
            public String getUserID(Context context) {
                // The Context argument is ignored; LoginClient supplies the user ID without it.
                return LoginClient.getUserID();
            }

            @Override
            public String getPPU(Context context, String extra) {
                return LoginClient.getPPU(extra);
            }

            @Override
            public String getEncryptStr(String str) {
                return RsaCryptService.encryptText(str);
            }

            @Override
            public String getFingerpoint() {
                return NetWorkFactory.fillTemplate();
            }

            @Override
            public String getAPPSource() {
                // Returns whatever LoginSetting.appId holds when asked; if ConfigValueProcessor
                // ran with product id "abc", this is "abc-android".
                return LoginSetting.appId;
            }
        });

        // Every bridged request is rebuilt as a WuBaRequest: POST when isPost() is true, otherwise
        // GET. Headers, body params and URL params are copied over unchanged.
        NetBridge.injectNetImpl(new NetBridge.INetRequestBridge() {
            @Override
            public void onRequest(final RequestBuilder requestBuilder) {
                SLog.d(LOG_TAG, "requestbridge准备请求");

                (requestBuilder.isPost()
                        ? new WuBaRequest.PostRequestBuilder<>(requestBuilder.url())
                        : new WuBaRequest.GetRequest<>(requestBuilder.url()))
                        .addHeaders(requestBuilder.getHeaderParams())
                        .addBodyParams(requestBuilder.getBodyParams())
                        .addUrlParams(requestBuilder.getUrlParams())
                        .setParser(new ResponseParser<String>() {
                            // Hands back the raw response body, so bridge callers parse it
                            // themselves.
                            @Override
                            public String parse(String response) throws Exception {
                                return response;
                            }
                        })
                        .setCallback(new RequestCallback<String>() {

                            // The RequestBuilder's callback is optional; when it is null the
                            // result is dropped without any error.
                            @Override
                            public void onSuccess(String s) {
                                if (requestBuilder.getCallback() != null) {
                                    requestBuilder.getCallback().onSuccess(s);
                                }
                            }

                            // A cancel reaches the bridge caller as onError with a new Exception,
                            // so callers only ever see success or error.
                            @Override
                            public void onCancel() {
                                SLog.d(LOG_TAG, "NetBridge网络请求被取消！");
                                if (requestBuilder.getCallback() != null) {
                                    requestBuilder.getCallback().onError(new Exception("NetBridge网络请求被取消！"));
                                }
                            }

                            @Override
                            public void onError(Exception e) {
                                if (requestBuilder.getCallback() != null) {
                                    requestBuilder.getCallback().onError(e);
                                }
                            }
                        })
                        .build()
                        .execute();
            }
        });
        LOGGER.d(LOG_TAG, "InitBaseBridge init success");
    }
}
