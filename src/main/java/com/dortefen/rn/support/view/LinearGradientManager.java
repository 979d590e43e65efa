/*
 * Registers a native view type for JS under REACT_CLASS. createViewInstance returns a plain View
 * whose background is a GradientDrawable, and the class declares no props.
 */
package com.dortefen.rn.support.view;

import android.graphics.drawable.GradientDrawable;
import android.view.View;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

/**
 * The linear gradient view of react-native-linear-gradient ("BVLinearGradient"): a view painted
 * with a top-to-bottom gradient.
 */
public class LinearGradientManager extends SimpleViewManager<View> {
    public static final String REACT_CLASS = "BVLinearGradient";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected View createViewInstance(ThemedReactContext context) {
        View view = new View(context);
        // The colors are fixed ARGB literals, both fully opaque, running from the top edge to the
        // bottom.
        view.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFFFFFFFF, 0xFFEEEEEE}));
        return view;
    }
}
