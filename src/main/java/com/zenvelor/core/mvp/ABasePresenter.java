/*
 * Holds the view between attach and detachView, so mView and getView are null before attach and
 * after detachView; subclasses supply the four lifecycle callbacks.
 */
package com.zenvelor.core.mvp;

import android.os.Bundle;

/**
 * MVP中的Presenter，跟随视图的生命周期。attach后mView可用，detachView后为null。
 */
public abstract class ABasePresenter<VIEW extends IBaseView> {

    protected VIEW mView;

    public void attach(VIEW view) {
        this.mView = view;
    }

    public void detachView() {
        this.mView = null;
    }

    public VIEW getView() {
        return mView;
    }

    public abstract void onCreate(Bundle saveInstanceState);

    public abstract void onResume();

    public abstract void onPause();

    public abstract void onDestroy();
}
