// Stand-in for react-native-gesture-handler (com.swmansion.gesturehandler): its Android part
// plugs into the React Native engine, which is a stand-in here (see com/facebook/react). The
// called classes only, registered under their real names.
package com.swmansion.gesturehandler.react;

import android.content.Context;
import android.widget.FrameLayout;

public class RNGestureHandlerRootView extends FrameLayout {
    public RNGestureHandlerRootView(Context context) {
        super(context);
    }
}
