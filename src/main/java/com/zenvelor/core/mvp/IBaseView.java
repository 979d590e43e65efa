/*
 * Gives a presenter the Activity that hosts its view.
 */
package com.zenvelor.core.mvp;

import android.app.Activity;

/**
 * MVP中的视图，Presenter通过它拿到所在的Activity。
 */
public interface IBaseView {
    Activity getActivity();
}
