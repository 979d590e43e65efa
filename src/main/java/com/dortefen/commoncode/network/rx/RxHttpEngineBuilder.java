/*
 * Collects settings for the deprecated Rx HTTP engine and, in build(), wires up the process-wide
 * pieces the engine relies on. build() fills defaults, creates the request observable factory from
 * this builder, installs the OkHttpClient into OkHttpHandler, initialises OOMReporter and
 * NetworkHook, and returns an RxHttpEngineImpl that reads this builder. Because OOMReporter keeps
 * only its first reporter, a second build() cannot change it.
 */
package com.dortefen.commoncode.network.rx;

import android.content.Context;

import com.dortefen.commoncode.network.NetworkHook;
import com.dortefen.commoncode.network.monitor.OOMReporter;
import com.dortefen.commoncode.network.rx.engine.RxHttpEngine;
import com.dortefen.commoncode.network.rx.engine.impl.RxHttpEngineImpl;
import com.dortefen.commoncode.network.rx.engine.okhttp.LogInterceptor;
import com.dortefen.commoncode.network.rx.engine.okhttp.OkHttpHandler;
import com.dortefen.commoncode.network.rx.engine.okhttp.RxOkhttpRequestObservableFactory;
import com.dortefen.commoncode.network.toolbox.ICommonHeader;

import java.util.List;
import java.util.concurrent.Executor;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import rx.Scheduler;
import rx.schedulers.Schedulers;

@Deprecated
public class RxHttpEngineBuilder {
    public static final long DEFAULT_TIMEOUT_MS = 30 * 1000;

    /**
     * Default creator used when none is set; it builds an RxOkhttpRequestObservableFactory around
     * the builder instance.
     */
    private final static RxRequestObservableFactoryCreator DEFAULT_FACTORY_CREATOR = new RxRequestObservableFactoryCreator() {
        @Override
        public RxRequestObservableFactory create(RxHttpEngineBuilder builderInstance) {
            return new RxOkhttpRequestObservableFactory(builderInstance);
        }
    };

    private Context context;

    private String cacheDir;

    private ICommonHeader commonHeader;

    private long timeout = DEFAULT_TIMEOUT_MS;

    private OkHttpClient okHttpClient;

    private int httpEngineType = Type.ENGINE_IMPL;

    private RxRequestObservableFactoryCreator requestObservableFactoryCreator;

    private RxRequestObservableFactory requestObservableFactory;

    private Scheduler networkScheduler;

    private OOMReporter.IReport oomReporter;

    public RxHttpEngineBuilder(Context context) {
        // Only the application context is kept, so the builder does not hold on to an Activity.
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    public String getCacheDir() {
        return cacheDir;
    }

    public RxHttpEngineBuilder setCacheDir(String cacheDir) {
        this.cacheDir = cacheDir;
        return this;
    }

    /**
     * Lazily creates the empty default on first read, and again after setCommonHeader(null).
     */
    public ICommonHeader getCommonHeader() {
        if (commonHeader == null) {
            commonHeader = RxHttpDefaultCreator.creatDefaultCommonHeader();
        }
        return commonHeader;
    }

    public RxHttpEngineBuilder setCommonHeader(ICommonHeader commonHeader) {
        this.commonHeader = commonHeader;
        return this;
    }

    public long getTimeout() {
        return timeout;
    }

    public RxHttpEngineBuilder setTimeout(long timeout) {
        this.timeout = timeout;
        return this;
    }

    /**
     * Wraps the Executor as an RxJava Scheduler; if neither overload is called,
     * getNetworkScheduler() returns null.
     */
    public RxHttpEngineBuilder setNetworkScheduler(Executor networkScheduler) {
        this.networkScheduler = Schedulers.from(networkScheduler);
        return this;
    }

    public RxHttpEngineBuilder setNetworkScheduler(Scheduler networkScheduler) {
        this.networkScheduler = networkScheduler;
        return this;
    }

    public Scheduler getNetworkScheduler() {
        return networkScheduler;
    }

    public RxHttpEngineBuilder setHttpEngine(int type) {
        return this;
    }

    public RxHttpEngineBuilder setRxRequestObservableFactory(RxRequestObservableFactoryCreator factoryCreator) {
        this.requestObservableFactoryCreator = factoryCreator;
        return this;
    }

    /**
     * Null until build() has created the factory.
     */
    public RxRequestObservableFactory getRequestObservableFactory() {
        return requestObservableFactory;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    public RxHttpEngineBuilder setOkHttpClient(OkHttpClient okHttpClient) {
        this.okHttpClient = okHttpClient;
        return this;
    }

    public OOMReporter.IReport getOOMReporter() {
        return oomReporter;
    }

    public RxHttpEngineBuilder setOOMReporter(OOMReporter.IReport oomReporter) {
        this.oomReporter = oomReporter;
        return this;
    }

    public RxHttpEngine build() {
        // A timeout of zero or less resets to 30000 ms.
        if (timeout <= 0) {
            timeout = DEFAULT_TIMEOUT_MS;
        }

        if (requestObservableFactoryCreator == null) {
            requestObservableFactoryCreator = DEFAULT_FACTORY_CREATOR;
        }
        // Runs on every build(), so each build creates a new factory from the current creator.
        requestObservableFactory = requestObservableFactoryCreator.create(this);

        /* 初始化OKHTTP */
        if (okHttpClient == null) {
            okHttpClient = RxHttpDefaultCreator.creatDefaultOkHttpClient();
        }

        // Looks for an existing LogInterceptor among the network interceptors, so repeated builds
        // or a client that already has one do not log twice.
        boolean hasCustomInterceptor = false;
        List<Interceptor> netInterceptorList = okHttpClient.networkInterceptors();
        for (Interceptor interceptor : netInterceptorList) {
            if (interceptor instanceof LogInterceptor) {
                hasCustomInterceptor = true;
                break;
            }
        }

        if (!hasCustomInterceptor) {
            // newBuilder() leaves the caller's client untouched; the field now holds the copy with
            // the interceptor, which OkHttpHandler gets and getOkHttpClient() returns afterwards.
            okHttpClient = okHttpClient.newBuilder().addNetworkInterceptor(new LogInterceptor()).build();
        }
        OkHttpHandler.getInstance().setOkHttpClient(okHttpClient);

        /* 初始化 OOMReporter */
        if (oomReporter == null) {
            oomReporter = RxHttpDefaultCreator.creatDefaultOOMReporter();
        }
        // Has effect only the first time in the process; later reporters are ignored by
        // OOMReporter.with().
        OOMReporter.with(oomReporter);

        /* 初始化 NetworkHook */
        NetworkHook.init(getContext());

        return new RxHttpEngineImpl(this);
    }


    public static class Type {
        /* 默认引擎 */
        public static final int ENGINE_IMPL = 0;

        public static final int ENGINE_OKHTTP = 1;
    }

    public interface RxRequestObservableFactoryCreator {
        RxRequestObservableFactory create(RxHttpEngineBuilder builderInstance);
    }
}
