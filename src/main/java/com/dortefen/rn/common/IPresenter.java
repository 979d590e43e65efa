package com.dortefen.rn.common;

import com.facebook.react.ReactRootView;

/**
 * The page side of RNCommonPresenter: puts a started root view into the page.
 */
public interface IPresenter {
    void overloadReactRootView(ReactRootView rootView);
}
