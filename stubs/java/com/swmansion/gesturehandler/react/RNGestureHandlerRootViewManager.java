// Stand-in for react-native-gesture-handler (com.swmansion.gesturehandler): its Android part
// plugs into the React Native engine, which is a stand-in here (see com/facebook/react). The
// called classes only, registered under their real names.
package com.swmansion.gesturehandler.react;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;

public class RNGestureHandlerRootViewManager extends ViewGroupManager<RNGestureHandlerRootView> {
    public static final String REACT_CLASS = "GestureHandlerRootView";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected RNGestureHandlerRootView createViewInstance(ThemedReactContext reactContext) {
        return new RNGestureHandlerRootView(reactContext);
    }
}
