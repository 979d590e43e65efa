/*
 * Reads a ReactRootView's private mReactInstanceManager field by reflection.
 */
package com.dortefen.rn.strategy.refs;

import com.facebook.react.ReactRootView;

import java.lang.reflect.Field;

public class RefReactRootView {

    private ReactRootView reactRootView;

    private RefReactRootView(ReactRootView reactRootView) {
        this.reactRootView = reactRootView;
    }

    public static RefReactRootView wrap(ReactRootView reactRootView) {
        return new RefReactRootView(reactRootView);
    }

    public boolean isViewAvailable() throws NoSuchFieldException, IllegalAccessException {
        Field reactInstanceManagerField = ReactRootView.class.getDeclaredField("mReactInstanceManager");
        reactInstanceManagerField.setAccessible(true);
        Object manager = reactInstanceManagerField.get(reactRootView);
        // This returns true when the field is null, meaning no manager is attached, and false once
        // a manager is set.
        return manager == null;
    }

}
