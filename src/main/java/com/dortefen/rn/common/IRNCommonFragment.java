package com.dortefen.rn.common;

import android.view.View;

/**
 * The page calls of RNCommonFragment that are not part of IWubaRNVector.
 */
public interface IRNCommonFragment {
    RNCommonFragmentDelegate getFragmentDelegate();

    void showErrorView();

    void isShowTitleBar(boolean isShow);

    View findViewById(int viewId);

    void updateTitle(String title);
}
