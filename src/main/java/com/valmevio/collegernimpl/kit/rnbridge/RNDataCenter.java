/*
 * Holds the single process-wide RNProcessor that receives bridge data from React Native. The
 * holder class creates the instance lazily on the first getInstance call. Registering and
 * unregistering are plain field writes, so the last registered processor wins.
 */
package com.valmevio.collegernimpl.kit.rnbridge;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import java.util.HashMap;

public class RNDataCenter {


    private static final String TAG = "RNDataCenter";

    /**
     * Replaced by each registerJsProcessor call and set to null by unRegisterJsProcessor.
     */
    private RNProcessor processor;

    private Gson gson;

    private RNDataCenter() {
    }

    public static RNDataCenter getInstance() {
        return RNDataCenter.SingletonInstance.INSTANCE;
    }

    /**
     * 注册JS处理器
     */
    public void registerJsProcessor(RNProcessor process) {
        this.processor = process;
    }

    /**
     * 取消注册JS处理器
     */
    public void unRegisterJsProcessor() {
        this.processor = null;
    }

    /**
     * 是否有JS处理器
     */
    public boolean isHasProcessor() {
        return this.processor != null;
    }

    public RNProcessor getProcessor() {
        return this.processor;
    }

    /**
     * 分发RN桥接数据，path为空时不处理；没有处理器时先创建并注册一个
     */
    public void handlerRNBridgeData(final Context context, HashMap<String, Object> data, IRequestCallBack requestCallBack) {
        String rnBusinessName = (String) data.get("path");

        // Requests without a path are dropped, and the callback is never invoked.
        if (TextUtils.isEmpty(rnBusinessName)) {
            return;
        }
        Log.d(TAG, "** handlerWebViewData **  " + rnBusinessName);
        // The new RNBridgeProcessor's onCreate registers it here, so processor is non-null by the
        // dispatch below.
        if (processor == null) {
            RNBridgeProcessor mJsProcessor = new RNBridgeProcessor();
            mJsProcessor.onCreate();
        }
        processor.handlerRNBridgeData(context, data, requestCallBack);
    }

    //静态内部类实现单例模式
    private static class SingletonInstance{
        /**
         * JVM class initialization creates this instance once, thread-safely, on first access to
         * the holder class.
         */
        private static final RNDataCenter INSTANCE = new RNDataCenter();
    }
}
