// Stand-in for the org.wrtc media engine (native WebRTC build, served by no registry):
// engine logging; messages go to the callback the session installs.
package org.wrtc;

import com.dortefen.wrtccore.ILogCallback;

public class Logging {
    private static volatile boolean nativeLibLoaded;
    private static volatile ILogCallback callback;

    public static void setNativeLibLoaded(boolean loaded) {
        nativeLibLoaded = loaded;
    }

    public static void setLoggingCallBack(ILogCallback logCallback) {
        callback = logCallback;
    }

    static void log(int level, String tag, String msg) {
        ILogCallback c = callback;
        if (c != null) {
            c.onLogCallBack(level, tag, msg);
        }
    }
}
