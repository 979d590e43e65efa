// Stand-in for the org.wrtc media engine (native WebRTC build, served by no registry):
// native audio switch; it only records the last setting.
package org.wrtc;

import android.content.Context;

public class CodecSettings {
    private static volatile boolean nativeAudio;

    public static void setNativeAudio(Context context, boolean libLoaded, boolean enable) {
        nativeAudio = libLoaded && enable;
    }

    public static boolean isNativeAudio() {
        return nativeAudio;
    }
}
