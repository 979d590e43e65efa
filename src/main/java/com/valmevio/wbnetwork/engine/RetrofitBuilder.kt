/*
 * Collects OkHttp and Retrofit settings on one shared instance, then turns them into a Retrofit
 * object. Setters change either the OkHttpClient.Builder or the Retrofit.Builder and return the
 * same instance for chaining. build creates the OkHttpClient, stores it in okClient for
 * RetrofitHttpClient and getClient, and hands Retrofit either that client or a CallFactoryProxy
 * wrapping it.
 */
package com.valmevio.wbnetwork.engine

import com.valmevio.wbnetwork.callfactory.CallFactoryProxy
import com.valmevio.wbnetwork.interceptors.LogInterceptor
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.CallAdapter
import retrofit2.Converter
import retrofit2.Retrofit

class RetrofitBuilder private constructor() {

    /**
     * Optional proxy; when set, build points it at the built client and uses it as Retrofit's call
     * factory.
     */
    private var callFactory: CallFactoryProxy? = null

    /**
     * Assigned only by build; reading it before build throws UninitializedPropertyAccessException.
     */
    internal lateinit var okClient:OkHttpClient

    private var baseUrl = ""

    private var defaultTimeout:Long = 3000

    /**
     * Kept so build can reapply it after client() swaps in a new OkHttp builder.
     */
    private var retryOnFailure = false

    /**
     * Gathers all OkHttp settings until build turns it into okClient.
     */
    private var clientBuilder = OkHttpClient.Builder()

    private var retrofitBuilder = Retrofit.Builder()



    /**
     * Default baseUrl
     * @param baseUrl Default baseUrl
     */
    fun baseUrl(baseUrl:String): RetrofitBuilder {
        retrofitBuilder.baseUrl(baseUrl)
        return this
    }

    /**
     * Call adapter factory
     * @param callFactory CallAdapter factory
     * @return [RetrofitBuilder]
     */
    fun addCallAdapterFactory(callFactory: CallAdapter.Factory): RetrofitBuilder {
        retrofitBuilder.addCallAdapterFactory(callFactory)
        return this
    }

    /**
     * Convert Factory
     * @param convertFactory supply [Converter.Factory]
     * @return [RetrofitBuilder]
     */
    fun addConvertFactory(convertFactory: Converter.Factory): RetrofitBuilder {
        retrofitBuilder.addConverterFactory(convertFactory)
        return this
    }

    fun setLog(): RetrofitBuilder {
        // Added as an application interceptor, so it runs once per call rather than once per
        // network attempt.
        clientBuilder.addInterceptor(LogInterceptor(LogInterceptor.LEVEL_BODY))
        return this
    }

    fun addInterceptor(interceptor: Interceptor): RetrofitBuilder {
        clientBuilder.addInterceptor(interceptor)
        return this
    }

    fun addNetWorkInterceptor(interceptor: Interceptor):RetrofitBuilder{
        clientBuilder.addNetworkInterceptor(interceptor)
        return this
    }

    fun addCallFactory(callFactory: CallFactoryProxy):RetrofitBuilder{
        this.callFactory = callFactory
        return this
    }

    fun allowRetry(allowRetry:Boolean):RetrofitBuilder{
        clientBuilder.retryOnConnectionFailure(allowRetry)
        retryOnFailure = allowRetry
        return this
    }

    /**
     * Set read time out
     * @param time read time out,unit is S
     * @return [RetrofitBuilder]
     */
    fun setReadTimeOut(time: Long):RetrofitBuilder{
        clientBuilder.readTimeout(time, TimeUnit.SECONDS)
        return this
    }

    /**
     * Set call time out
     * @param time call time out,unit is S
     * @return [RetrofitBuilder]
     */
    fun setCallTimeOut(time: Long):RetrofitBuilder{
        clientBuilder.callTimeout(time,TimeUnit.SECONDS)
        return this
    }
    /**
     * supply your OkHttpClient
     * @param client your OkHttpClient
     * @return [RetrofitBuilder]
     */
    fun client(client:OkHttpClient):RetrofitBuilder{
        // Replaces the whole builder, so interceptors, timeouts and logging added before this call
        // are lost.
        clientBuilder = client.newBuilder()

        return this;
    }

    fun getClient():OkHttpClient.Builder{
        // Only valid after build; returns a new builder copied from okClient, so changes to it
        // leave the built client untouched.
        return okClient.newBuilder()
    }

    internal fun build(): Retrofit {

        // Applies retryOnConnectionFailure from allowRetry; false unless set through
        // allowRetry.
        clientBuilder.retryOnConnectionFailure(retryOnFailure)

        okClient = clientBuilder.build()

        // Retrofit uses this client unless the call factory set below replaces it.
        retrofitBuilder.client(okClient)

        if (callFactory != null) {

            // The delegate is set before Retrofit is built so proxied calls reach the configured
            // client.
            callFactory?.mDelegate = okClient

            retrofitBuilder.callFactory(callFactory!!)

        }

        return retrofitBuilder.build()
    }

    companion object{

        /**
         * Lazily returns the holder's single instance, so every getInstance caller shares and
         * changes the same settings.
         */
        private val INSTANCE by lazy { HOLDER.INSTANCE }

        @JvmStatic
        fun getInstance(): RetrofitBuilder {

            return INSTANCE

        }
    }

    private object HOLDER{

        val INSTANCE = RetrofitBuilder()
    }
}
