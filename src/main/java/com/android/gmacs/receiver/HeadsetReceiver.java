/*
 * Relays wired-headset plug and Bluetooth connection-state broadcasts to one listener as a bare
 * update() call, so the listener must query the current audio route itself; a null intent and
 * other actions are ignored.
 */
package com.android.gmacs.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class HeadsetReceiver extends BroadcastReceiver {

    private HeadsetListener listener;

    public HeadsetReceiver(HeadsetListener l) {
        listener = l;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;

        if(Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())
                || BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
            // With no listener, matching broadcasts are simply dropped.
            if(listener != null) {
                listener.update();
            }
        }
    }

    public interface HeadsetListener {
        void update();
    }

}
