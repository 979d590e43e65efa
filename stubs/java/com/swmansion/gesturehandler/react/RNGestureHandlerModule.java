// Stand-in for react-native-gesture-handler (com.swmansion.gesturehandler): its Android part
// plugs into the React Native engine, which is a stand-in here (see com/facebook/react). The
// called classes only, registered under their real names.
package com.swmansion.gesturehandler.react;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class RNGestureHandlerModule extends ReactContextBaseJavaModule {
    public static final String MODULE_NAME = "RNGestureHandlerModule";

    public RNGestureHandlerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }
}
