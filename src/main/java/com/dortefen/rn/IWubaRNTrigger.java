package com.dortefen.rn;

import android.content.Intent;

import com.facebook.react.bridge.Callback;
import com.dortefen.rn.common.bean.BeiDouBean;
import com.dortefen.rn.common.bean.RNCommonBean;
import com.dortefen.rn.strategy.PrefetchBean;

/**
 * What a page fragment asks of its RN engine: lifecycle forwarding, loading (release or debug),
 * hot update, events to JS and statistics. WubaRNTrigger.get(fragment) gives the one for a fragment.
 */
public interface IWubaRNTrigger {

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void loadRelease();

    void loadDebug();

    RNCommonBean getProtocolData();

    BeiDouBean getBeiDouBean();

    void emitEvent2JS(String type, Object data);

    boolean isBundleHadLoaded();

    void reloadBundle();

    void doHotUpdate(boolean reInit);

    void prefetchBuz(PrefetchBean prefetchBean, Callback callBack);

    void statistics(String type, long data);

    boolean isDebug();
}
