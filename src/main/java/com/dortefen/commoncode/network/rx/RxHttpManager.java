/*
 * Holds the single RxHttpEngine for the process: prepareNet() sets it once and getHttpEngine()
 * returns it, throwing until it is set. The holder class creates the instance lazily on first use.
 */
package com.dortefen.commoncode.network.rx;

import com.dortefen.commoncode.network.rx.engine.RxHttpEngine;

import java.util.concurrent.atomic.AtomicReference;

/**
 * 描述：
 * 设置RxHttpEngine引擎实例
 */
@Deprecated
public class RxHttpManager {

    /**
     * httpEngine对象引擎
     */
    private final AtomicReference<RxHttpEngine> engineRef;

    /**
     * 私有化构造函数，禁止实例化。
     */
    private RxHttpManager() {
        engineRef = new AtomicReference<>();
    }

    /**
     * 获取 RxHttpManager实例,并设置RxHttpEngine引擎。
     *
     * @param engine RxHttpEngine
     * @return RxHttpManager 实例。
     */
    public static RxHttpManager prepareNet(RxHttpEngine engine) {
        // compareAndSet lets only the first engine win, even across threads; a second call throws,
        // and passing null leaves nothing set.
        if (!RxHttpHolder.INSTANCE.engineRef.compareAndSet(null, engine)) {
            throw new IllegalStateException("RxHttpEngine has set.");
        }
        return RxHttpHolder.INSTANCE;
    }


    public static RxHttpEngine getHttpEngine() {
        if (RxHttpHolder.INSTANCE.engineRef.get() == null) {
            throw new RuntimeException("RxHttpEngine must be init before use.");
        }
        return RxHttpHolder.INSTANCE.engineRef.get();
    }

    private static final class RxHttpHolder {
        private static final RxHttpManager INSTANCE = new RxHttpManager();
    }
}
