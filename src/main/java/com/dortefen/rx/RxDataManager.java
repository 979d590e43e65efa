package com.dortefen.rx;

import android.app.Application;

import com.dortefen.commoncode.network.rx.RxHttpManager;
import com.dortefen.commoncode.network.rx.engine.RxHttpEngine;
import com.dortefen.rx.storage.KvCache;
import com.dortefen.rx.storage.module.sp.SPPersistent;
import com.dortefen.rx.storage.module.sp.SPRequestConfig;
import com.dortefen.rx.storage.module.sp.SPRequestManager;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * The data layer's entry point: the HTTP engine (kept by RxHttpManager, so code that still asks
 * RxHttpManager gets the same engine), the key-value storage (prepared once a process) and an
 * event bus.
 */
public final class RxDataManager {

    private static final String DEFAULT_SP_NAME = "rx_data_default";

    private final RxBus bus = new RxBus();

    private static final class Holder {
        private static final RxDataManager INSTANCE = new RxDataManager();
    }

    private RxDataManager() {
    }

    public static RxDataManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Sets the engine; only the first engine counts, a second call throws.
     */
    public static RxDataManager prepareNet(RxHttpEngine engine) {
        RxHttpManager.prepareNet(engine);
        return Holder.INSTANCE;
    }

    public static RxHttpEngine getHttpEngine() {
        return RxHttpManager.getHttpEngine();
    }

    public static RxBus getBus() {
        return Holder.INSTANCE.bus;
    }

    /**
     * Storage in the main process: records the main process for the other processes; emits on the
     * main thread when done.
     */
    public Observable<Boolean> prepareStorageInMainProcess(Application application) {
        KvCache.init(application);
        return SPRequestManager.getInstance().start();
    }

    /**
     * Storage in another process: looks up the main process.
     */
    public void prepareStorageInSubProcess(Application application) {
        KvCache.init(application);
        SPRequestManager.getInstance().askForMainProcessId();
    }

    public KvCache.KvCacheEngine createSPPersistent() {
        return createSPPersistent(DEFAULT_SP_NAME);
    }

    /**
     * Key-value storage in the shared preferences file of that name.
     */
    public KvCache.KvCacheEngine createSPPersistent(String spName) {
        return KvCache.prepareEngine(SPPersistent.load(new SPRequestConfig().setCustomName(spName)));
    }

    /**
     * Posts events to the subscribers of their type.
     */
    public static final class RxBus {
        private final Subject<Object, Object> subject = new SerializedSubject<>(PublishSubject.create());

        public void post(Object event) {
            subject.onNext(event);
        }

        public <T> Observable<T> observeEvents(Class<T> eventType) {
            return subject.ofType(eventType);
        }
    }
}
