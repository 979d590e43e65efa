// Stand-in for the org.wrtc media engine (native WebRTC build, served by no registry):
// camera2 support check.
package org.wrtc;

import android.content.Context;
import android.os.Build;

public class Camera2Enumerator {
    public static boolean isSupported(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
