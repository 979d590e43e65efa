// Stand-in for react-native-reanimated (com.swmansion.reanimated): its Android part plugs into
// the React Native engine, which is a stand-in here (see com/facebook/react). The called package
// only, with its module under the real name.
package com.swmansion.reanimated;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class ReanimatedModule extends ReactContextBaseJavaModule {
    public static final String NAME = "ReanimatedModule";

    public ReanimatedModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }
}
