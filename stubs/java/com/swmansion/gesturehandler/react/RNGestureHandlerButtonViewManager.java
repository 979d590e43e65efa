// Stand-in for react-native-gesture-handler (com.swmansion.gesturehandler): its Android part
// plugs into the React Native engine, which is a stand-in here (see com/facebook/react). The
// called classes only, registered under their real names.
package com.swmansion.gesturehandler.react;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;

public class RNGestureHandlerButtonViewManager extends ViewGroupManager<ViewGroup> {
    @Override
    public String getName() {
        return "RNGestureHandlerButton";
    }

    @Override
    protected ViewGroup createViewInstance(ThemedReactContext context) {
        FrameLayout button = new FrameLayout(context);
        button.setClickable(true);
        return button;
    }
}
