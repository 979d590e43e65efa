/*
 * Holds one process-wide configuration for building Retrofit instances and hands out one cached
 * WBRetrofit per annotated config class. init copies a Builder's settings once, then builds or
 * checks a shared OkHttpClient whose chain must hold the common-header, dispatch and
 * restore-header interceptors in that order. createRetrofit maps a config class's canonical name
 * to a creator class name and loads that class by reflection. It then builds a Retrofit that sends
 * every call through WBRetrofitCallFactory over the shared client. Wrappers are cached by creator
 * name, and init must run before createRetrofit.
 */
package com.dortefen.commoncode.network

import com.dortefen.commoncode.network.annotation.WBRetrofit as AnnotationWBRetrofit

import java.net.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import okhttp3.Interceptor
import okhttp3.OkHttpClient

import retrofit2.Retrofit

/**
 * Only reachable through the companion's lazily created instance, so every caller shares these
 * fields.
 */
class WBRetrofitManager private constructor() {
    /**
     * These fields start at the companion defaults and are overwritten once by init; the lateinit
     * ones throw if read before init has run.
     */
    private var debuggable = defaultDebuggable
    private lateinit var mBaseUrl: String
    private var proxy: Proxy? = null
    private lateinit var mInterceptors: List<Interceptor>
    private lateinit var mNetworkInterceptors: List<Interceptor>
    private lateinit var mOkHttpClient: OkHttpClient
    private lateinit var mExceptionHandler: IWBRetrofitExceptionHandler

    /**
     * Guards init so the first call wins; createRetrofit also reads it before building anything.
     */
    private var initialized = AtomicBoolean(false)
    private var connectTimeOut = defaultConnectTimeOut
    private var readTimeOut = defaultReadTimeOut
    private var writeTimeOut = defaultWriteTimeOut
    private var retryOnConnFailure = defaultRetryOnConnFailure

    /**
     * Maps a config class's canonical name to its creator class name, so the hash-based name is
     * computed once per class.
     */
    private val creatorNameCache = ConcurrentHashMap<String, String>()
    /**
     * Keyed by creator class name, the same string passed to WBRetrofitCallFactory and looked up
     * by getRetrofitCache.
     */
    private val retrofitCache = ConcurrentHashMap<String, WBRetrofitWrapper>()

    fun init(builder: Builder) {
        // Compare-and-set makes a second or concurrent init log a warning and return without
        // touching any field.
        if (!initialized.compareAndSet(false, true)) {
            WBLogger.w("WBRetrofit is already initialized")
            return
        }

        debuggable = builder.debuggable
        connectTimeOut = builder.connectTimeOut
        readTimeOut = builder.readTimeOut
        writeTimeOut = builder.writeTimeOut
        // Builder.setBaseUrl rejects null or empty values, so null here only means the base URL
        // was never set.
        mBaseUrl = builder.baseUrl ?: defaultBaseUrl
        proxy = builder.proxy
        retryOnConnFailure = builder.retryOnConnFailure
        // toList copies the builder's mutable lists, so interceptors added to the builder after
        // init have no effect.
        mInterceptors = builder.interceptors.toList()
        mNetworkInterceptors = builder.networkInterceptors.toList()
        // Must stay after the assignments above, because createDefaultOkHttpClient reads the
        // timeouts, proxy and both interceptor lists. A client supplied through the builder is
        // used as is, and those settings are not applied to it.
        mOkHttpClient = builder.okHttpClient ?: createDefaultOkHttpClient()
        mExceptionHandler = builder.exceptionHandler ?: createDefaultExceptionHandler()

        // Runs for supplied and default clients alike; the default chain passes because it adds
        // the three required interceptors in the checked order.
        checkOkHttpClientLegal(mOkHttpClient)

        WBLogger.d("init WBRetrofitManager: $this")
    }

    /**
     * Check if [OkHttpClient] is legal.
     *
     * @param okHttpClient OkHttpClient
     */
    private fun checkOkHttpClientLegal(okHttpClient: OkHttpClient) {
        // The IllegalArgumentExceptions below are raised inside the first block passed to safeRun,
        // and the second block logs the warning; the outcome never changes mOkHttpClient.
        safeRun({
            // Each index stays -1 unless an interceptor of that type is found; if a type appears
            // twice, the last index wins.
            var headerInterceptorIndex = -1
            var dispatchInterceptorIndex = -1
            var restoreInterceptorIndex = -1
            // Only application interceptors are scanned. Example: [CommonHeader, custom, Dispatch,
            // GZip, RestoreHeader] gives indices 0, 2 and 4, which passes both order checks.
            okHttpClient.interceptors().forEachIndexed { index, interceptor ->
                when (interceptor) {
                    is WBRetrofit.CommonHeaderInterceptor -> headerInterceptorIndex = index
                    is WBRetrofit.DispatchInterceptor -> dispatchInterceptorIndex = index
                    is WBRetrofit.RestoreHeaderInterceptor -> restoreInterceptorIndex = index
                }
            }

            // CommonHeaderInterceptor must be added
            if (headerInterceptorIndex < 0) {
                throw IllegalArgumentException("[WBRetrofit.CommonHeaderInterceptor] must be added to OkHttpClient")
            }

            // DispatchInterceptor must be added
            if (dispatchInterceptorIndex < 0) {
                throw IllegalArgumentException("[WBRetrofit.DispatchInterceptor] must be added to OkHttpClient")
            }

            // RestoreHeaderInterceptor must be added
            if (restoreInterceptorIndex < 0) {
                throw IllegalArgumentException("[WBRetrofit.RestoreHeaderInterceptor] must be added to OkHttpClient")
            }

            // Make sure that the order is correct
            if (dispatchInterceptorIndex >= restoreInterceptorIndex) {
                throw IllegalArgumentException("[WBRetrofit.DispatchInterceptor] must be added before [WBRetrofit.RestoreHeaderInterceptor]")
            }

            // Make sure that the order is correct
            if (headerInterceptorIndex >= dispatchInterceptorIndex) {
                throw IllegalArgumentException("[WBRetrofit.CommonHeaderInterceptor] must be added before [WBRetrofit.DispatchInterceptor]")
            }
        }) {
            // If inspection fails, do not throw exception
            WBLogger.w("[OkHttpClient] is not legal: the required WBRetrofit interceptors are missing or out of order")
        }
    }

    /**
     * Create the default [OkHttpClient].
     *
     * @return OkHttpClient
     */
    private fun createDefaultOkHttpClient(): OkHttpClient {
        WBLogger.w("No [OkHttpClient] specified, use the default OkHttpClient")

        // Timeouts are already in milliseconds because Builder.checkTimeoutMillis converted them;
        // a null proxy leaves OkHttp's default proxy selection in place.
        val builder = OkHttpClient.Builder()
            .connectTimeout(connectTimeOut, TimeUnit.MILLISECONDS)
            .readTimeout(readTimeOut, TimeUnit.MILLISECONDS)
            .writeTimeout(writeTimeOut, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(retryOnConnFailure)
            .proxy(proxy)

        // Add [CommonHeaderInterceptor] normally
        builder.addInterceptor(WBRetrofit.CommonHeaderInterceptor())

        // Add [Interceptor] user defined
        mInterceptors.forEach { builder.addInterceptor(it) }

        // Add [DispatchInterceptor]（Required）DO NOT MODIFY
        builder.addInterceptor(WBRetrofit.DispatchInterceptor())

        // Add [GZipInterceptor]
        builder.addInterceptor(WBRetrofit.GZipInterceptor())

        // Add [RestoreHeaderInterceptor]（Required）DO NOT MODIFY
        builder.addInterceptor(WBRetrofit.RestoreHeaderInterceptor())

        // Add [Interceptor] user defined
        mNetworkInterceptors.forEach { builder.addNetworkInterceptor(it) }

        // The resulting application order is header, user interceptors, dispatch, gzip, then
        // restore-header, which satisfies checkOkHttpClientLegal. User network interceptors come
        // after all of these.
        return builder.build()
    }

    /**
     * Create the default [IWBRetrofitExceptionHandler].
     *
     * @return IWBRetrofitExceptionHandler
     */
    private fun createDefaultExceptionHandler(): IWBRetrofitExceptionHandler {
        WBLogger.w("No [IWBRetrofitExceptionHandler] specified, use the default WBDefaultExceptionHandler")
        return WBDefaultExceptionHandler()
    }

    /**
     * Generate the [WBRetrofit] based on the class annotated by [@WBRetrofit].
     *
     * @param clazz Class<*>.
     * @return WBRetrofit
     */
    private fun generateRetrofit(clazz: Class<*>): WBRetrofit {
        // Throws for a class without the annotation; createRetrofit turns any throw here into the
        // default Retrofit.
        val annotation = clazz.getAnnotation(AnnotationWBRetrofit::class.java)
            ?: throw IllegalArgumentException("$clazz: [@WBRetrofit] annotation must be added")

        // canonicalName is null for local and anonymous classes, so such classes cannot serve as
        // configs.
        val className = clazz.canonicalName
            ?: throw IllegalArgumentException("$clazz: failed to get [Class.canonicalName]")

        if (!creatorNameCache.containsKey(className)) {
            // Example: if the canonical name's hashCode is -456, the creator name is
            // com.dortefen.commoncode.network.retrofit.WBRetrofitCreatorWW456; for 456 it is
            // WBRetrofitCreatorW456. A class with exactly that name must be loadable.
            val uniqueId = toUniqueId(className)
            val creatorClassName = "$creatorPackageName.$creatorSimpleName$hashReplacement$uniqueId"

            creatorNameCache[className] = creatorClassName
            WBLogger.d("$clazz: [IWBRetrofitCreator] class is $creatorClassName")
        }

        val retrofitCreatorName = creatorNameCache[className]
        if (retrofitCreatorName.isNullOrEmpty()) {
            throw IllegalArgumentException("$clazz: failed to get WBRetrofitCreator class name")
        } else {
            // Checked before reflection, so repeated calls for one config class return the same
            // WBRetrofit without instantiating the creator again.
            val cachedWrapper = retrofitCache[retrofitCreatorName]
            if (cachedWrapper != null) {
                WBLogger.d("$clazz: get WBRetrofit from cache：${cachedWrapper.wbRetrofit}")
                return cachedWrapper.wbRetrofit
            }

            val retrofitWrapper = createRetrofitWrapper(retrofitCreatorName)
            retrofitCache[retrofitCreatorName] = retrofitWrapper
            return retrofitWrapper.wbRetrofit
        }
    }

    /**
     * Create [WBRetrofitWrapper].
     *
     * @param retrofitCreatorName [IWBRetrofitCreator] class name.
     * @return WBRetrofitWrapper
     */
    private fun createRetrofitWrapper(retrofitCreatorName: String): WBRetrofitWrapper {
        // Reflection needs a public no-argument constructor on the creator; a missing class or a
        // failed cast throws and ends in createRetrofit's fallback.
        val retrofitCreator = Class.forName(retrofitCreatorName).newInstance() as IWBRetrofitCreator
        val retrofitConfig = retrofitCreator.createRetrofitConfig()
        // An empty baseUrl in the config means the manager's base URL is used, which is the
        // builder value or the default.
        val baseUrl = if (retrofitConfig.baseUrl.isEmpty()) this.mBaseUrl else retrofitConfig.baseUrl

        WBLogger.i("WBRetrofitConfig is ${retrofitConfig::class.java.name}, baseUrl = $baseUrl")

        // Calls go through WBRetrofitCallFactory, which receives the creator name along with the
        // shared client, instead of going to the client directly.
        val builder = Retrofit.Builder()
            .callFactory(WBRetrofitCallFactory(retrofitCreatorName, mOkHttpClient))
            .baseUrl(baseUrl)

        // Factories are added in the config's order, and Retrofit uses the first one that can
        // handle a type, so earlier entries take precedence.
        retrofitConfig.converterFactories.forEach { builder.addConverterFactory(it) }
        retrofitConfig.callAdapterFactories.forEach { builder.addCallAdapterFactory(it) }

        val retrofit = builder.build()
        // The wrapper keeps the config next to the WBRetrofit, so a cached lookup by creator name
        // reaches both.
        return WBRetrofitWrapper(retrofitConfig, WBRetrofit(retrofit))
    }

    /**
     * Create the default [WBRetrofit].
     *
     * @return WBRetrofit
     */
    internal fun createDefaultRetrofit(): WBRetrofit {
        // No client or call factory is set, so Retrofit creates its own OkHttpClient, and calls
        // from this fallback skip the shared client and its interceptors.
        val builder = Retrofit.Builder().baseUrl(mBaseUrl)
        // Adds straight into the builder's mutable factory lists, which has the same effect as
        // adding each entry one by one.
        builder.converterFactories().addAll(WBRetrofitConfig.createDefaultConverterFactories())
        builder.callAdapterFactories().addAll(WBRetrofitConfig.createDefaultCallAdapterFactories())
        return WBRetrofit(builder.build())
    }

    /**
     * Get [WBRetrofitWrapper] from cache.
     *
     * @param tradeLine Name of the WBRetrofitCreator class.
     * @return WBRetrofitWrapper
     */
    internal fun getRetrofitCache(tradeLine: String): WBRetrofitWrapper? {
        // Returns null until generateRetrofit has built a wrapper for that creator name.
        return retrofitCache[tradeLine]
    }

    /**
     * Get the unique number of the [WBRetrofitCreator] class.
     *
     * @param className Class name.
     * @return String
     */
    private fun toUniqueId(className: String): String {
        // String.hashCode can be negative, and a minus sign cannot appear in a class name, so it
        // is replaced: -123 becomes W123.
        return className.hashCode().toString().replace("-", hashReplacement)
    }

    companion object {
        private const val hashReplacement = "W"
        private const val creatorPackageName = "com.dortefen.commoncode.network.retrofit"
        private const val creatorSimpleName = "WBRetrofitCreator"
        private const val defaultConnectTimeOut = 30000L
        private const val defaultReadTimeOut = 30000L
        private const val defaultWriteTimeOut = 30000L
        private const val defaultDebuggable = false
        /**
         * Read once when the companion is initialized; a system property set later does not change
         * it.
         */
        private val defaultBaseUrl: String = System.getProperty("jiuyetong.wbretrofit.baseurl", "https://app.58.com")
        private const val defaultRetryOnConnFailure = true

        const val tradelineTypeHeader = "#Tradeline-Type"

        @JvmStatic
        val instance: WBRetrofitManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { WBRetrofitManager() }

        internal fun debuggable(): Boolean = instance.debuggable
        /**
         * Throws if called before init, because the field is lateinit.
         */
        internal fun exceptionHandler(): IWBRetrofitExceptionHandler = instance.mExceptionHandler

        /**
         * Create [WBRetrofit] based on the [WBRetrofitConfig] class object.
         *
         * @param clazz Class of the WBRetrofitConfig
         */
        @JvmStatic
        fun createRetrofit(clazz: Class<out WBRetrofitConfig>): WBRetrofit {
            // This check sits outside safeRun, so calling before init throws to the caller instead
            // of falling back.
            if (!instance.initialized.get()) {
                throw IllegalArgumentException("$clazz: [WBRetrofitManager] has not been initialized")
            }

            // Any failure in generateRetrofit yields a Retrofit with the manager's base URL and
            // default factories. That result is not cached, so the next call tries again.
            return safeRun({ instance.generateRetrofit(clazz) }) {
                WBLogger.w("Failed to create WBRetrofit, create the default WBRetrofit")
                // create the default Retrofit when create failed
                instance.createDefaultRetrofit()
            }
        }
    }

    /**
     * Collects settings for init; private setters mean values change only through the fluent
     * methods, each of which returns this.
     */
    class Builder {
        internal var debuggable = false
            private set
        internal var connectTimeOut = defaultConnectTimeOut
            private set
        internal var readTimeOut = defaultReadTimeOut
            private set
        internal var writeTimeOut = defaultWriteTimeOut
            private set
        internal var baseUrl: String? = null
            private set
        internal var proxy: Proxy? = null
            private set
        internal var retryOnConnFailure = defaultRetryOnConnFailure
            private set
        internal var okHttpClient: OkHttpClient? = null
            private set
        internal var exceptionHandler: IWBRetrofitExceptionHandler? = null
            private set
        internal val interceptors = mutableListOf<Interceptor>()
        internal val networkInterceptors = mutableListOf<Interceptor>()

        fun setDebuggable(debuggable: Boolean): Builder {
            this.debuggable = debuggable
            return this
        }

        fun setConnectTimeOut(timeout: Long, unit: TimeUnit): Builder {
            this.connectTimeOut = checkTimeoutMillis("connectTimeOut", timeout, unit)
            return this
        }

        fun setReadTimeOut(timeout: Long, unit: TimeUnit): Builder {
            this.readTimeOut = checkTimeoutMillis("readTimeOut", timeout, unit)
            return this
        }

        fun setWriteTimeOut(timeout: Long, unit: TimeUnit): Builder {
            this.writeTimeOut = checkTimeoutMillis("writeTimeOut", timeout, unit)
            return this
        }

        fun setBaseUrl(baseUrl: String?): Builder {
            if (baseUrl.isNullOrEmpty()) {
                throw IllegalArgumentException("baseUrl cannot be empty")
            }

            this.baseUrl = baseUrl
            return this
        }

        fun setProxy(proxy: Proxy?): Builder {
            this.proxy = proxy
            return this
        }

        fun setRetryOnConnectionFailure(retry: Boolean): Builder {
            this.retryOnConnFailure = retry
            return this
        }

        /**
         * Null interceptors are ignored. Interceptors added here are only used when no
         * OkHttpClient is supplied.
         */
        fun addInterceptor(interceptor: Interceptor?): Builder {
            if (interceptor != null) {
                this.interceptors.add(interceptor)
            }
            return this
        }

        fun addNetworkInterceptor(interceptor: Interceptor?): Builder {
            if (interceptor != null) {
                this.networkInterceptors.add(interceptor)
            }
            return this
        }

        /**
         * A client set here replaces the default one; if it lacks the three required WBRetrofit
         * interceptors in order, init only logs a warning.
         */
        fun setOkHttpClient(okHttpClient: OkHttpClient?): Builder {
            this.okHttpClient = okHttpClient
            return this
        }

        fun setExceptionHandler(handler: IWBRetrofitExceptionHandler?): Builder {
            this.exceptionHandler = handler
            return this
        }

        /**
         * Converts to milliseconds and enforces 0 <= millis <= Int.MAX_VALUE. Example: 30 SECONDS
         * gives 30000; 500 MICROSECONDS becomes 0 from a positive duration and throws; 30 DAYS
         * gives 2592000000 and throws as too large.
         */
        private fun checkTimeoutMillis(name: String, duration: Long, unit: TimeUnit?): Long {
            if (duration < 0) {
                throw IllegalArgumentException("$name < 0")
            }

            if (unit == null) {
                throw NullPointerException("unit == null")
            }

            val millis = unit.toMillis(duration)
            if (millis > Int.MAX_VALUE) {
                throw IllegalArgumentException("$name too large.")
            }

            // Stops a positive sub-millisecond timeout from silently becoming 0, which OkHttp
            // treats as no timeout.
            if (millis == 0L && duration > 0) {
                throw IllegalArgumentException("$name too small.")
            }

            return millis
        }
    }
}
