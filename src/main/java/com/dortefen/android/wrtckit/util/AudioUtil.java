/*
 * Routes audio to the loudspeaker unless a wired headset, Bluetooth A2DP or Bluetooth SCO output
 * is on, in which case the speakerphone is switched off; without an AudioManager nothing changes.
 */
package com.dortefen.android.wrtckit.util;

import android.content.Context;
import android.media.AudioManager;

/**
 * 铃声音频路由：有耳机（有线或蓝牙）时走耳机，否则走扬声器
 */
public class AudioUtil {

    public static void updateAudioRoute(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return;
        }
        boolean headset = audioManager.isWiredHeadsetOn() || audioManager.isBluetoothA2dpOn()
                || audioManager.isBluetoothScoOn();
        audioManager.setSpeakerphoneOn(!headset);
    }
}
