/*
 * Sends and receives tunnel data through one shared instance. Once attach gives it a client,
 * listeners are registered as engine receivers on that client. sendTunnelData wraps the target and
 * payload in a JSON body that is posted asynchronously to the command endpoint.
 */
package com.common.gmacs.core;

import com.common.gmacs.parse.pair.Pair;
import com.common.gmacs.parse.tunnel.TunnelEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class TunnelManager implements ITunnelManager {

    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile TunnelManager instance;

    private WChatClient client;

    public static TunnelManager getInstance() {
        if (instance == null) {
            synchronized (TunnelManager.class) {
                if (instance == null) {
                    instance = new TunnelManager();
                }
            }
        }
        return instance;
    }

    /**
     * Until a client is attached, register and unregister calls are silently ignored.
     */
    void attach(WChatClient client) {
        this.client = client;
    }

    @Override
    public void registerTunnelListener(OnReceiveTunnelDataListener listener) {
        if (client != null && listener != null) {
            client.addEngineReceiver(listener);
        }
    }

    @Override
    public void unRegisterTunnelListener(OnReceiveTunnelDataListener listener) {
        if (client != null && listener != null) {
            client.removeEngineReceiver(listener);
        }
    }

    @Override
    public void sendTunnelData(String toId, int toSource, String tunnel, String data, ClientManager.CallBack callBack) {
        JSONObject body = new JSONObject();
        try {
            body.put("to", new Pair(toId, toSource).toJson());
            JSONObject payload = new JSONObject();
            payload.put("tunnel", tunnel == null ? "" : tunnel);
            payload.put("data", data == null ? "" : data);
            // data holds the payload as a JSON string, not a nested object: tunnel "t" and data
            // "d" become the text {"tunnel":"t","data":"d"}, and a null tunnel or data is sent as
            // an empty string.
            body.put("data", payload.toString());
        } catch (JSONException e) {
            return;
        }
        client.getClientInternal().requestAsync("/api/command/send", body, MessageManager.callbackAdapter(callBack));
    }

    /**
     * Extending EngineReceiver is what lets these listeners be passed to the client's
     * addEngineReceiver.
     */
    public interface OnReceiveTunnelDataListener extends WChatClient.EngineReceiver {
        void onReceivedTunnel(TunnelEntity tunnelEntity);
    }
}
