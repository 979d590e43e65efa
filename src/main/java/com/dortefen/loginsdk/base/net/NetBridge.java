package com.dortefen.loginsdk.base.net;

/**
 * The base module's network: BridgeInitProcessor injects the SDK's request implementation.
 */
public class NetBridge {

    public interface INetRequestBridge {
        void onRequest(RequestBuilder requestBuilder);
    }

    private static volatile INetRequestBridge impl;

    public static void injectNetImpl(INetRequestBridge bridge) {
        impl = bridge;
    }

    /**
     * Sends the request; without an injected network the callback gets an error.
     */
    public static void request(RequestBuilder builder) {
        INetRequestBridge bridge = impl;
        if (bridge != null) {
            bridge.onRequest(builder);
        } else if (builder.getCallback() != null) {
            builder.getCallback().onError(new IllegalStateException("NetBridge not injected"));
        }
    }
}
