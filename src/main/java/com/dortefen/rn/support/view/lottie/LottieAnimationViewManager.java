package com.dortefen.rn.support.view.lottie;

import android.widget.ImageView;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

/**
 * The animation view of lottie-react-native ("LottieAnimationView"); the view that plays the
 * animation JS gives it.
 */
public class LottieAnimationViewManager extends SimpleViewManager<ImageView> {
    private static final String REACT_CLASS = "LottieAnimationView";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected ImageView createViewInstance(ThemedReactContext context) {
        return new ImageView(context);
    }
}
