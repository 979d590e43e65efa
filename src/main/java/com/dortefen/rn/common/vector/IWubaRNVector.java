package com.dortefen.rn.common.vector;

/**
 * A page hosting an RN engine: told of each load stage and of errors.
 */
public interface IWubaRNVector extends IWubaDataVector {

    void startLoadBundle();

    void completeLoadBundle();

    void showTitleBarOrNot(boolean isShow, boolean isAnimation);

    void floatTitle(boolean isFloat);

    void showLoading();

    void dismissLoading();

    void exception(Exception e);

    void startHotUpdate();

    void completeHotUpdate();

    void statistics(String id, long duration);
}
