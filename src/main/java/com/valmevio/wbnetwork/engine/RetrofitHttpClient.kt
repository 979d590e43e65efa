/*
 * Implements IHttpEngine on a Retrofit instance built from a RetrofitBuilder, and cancels requests
 * through the dispatcher of the OkHttpClient that builder produced. Exceptions are passed to a
 * DefaultExceptionHandler created for each instance.
 */
package com.valmevio.wbnetwork.engine

import com.valmevio.wbnetwork.exception.DefaultExceptionHandler
import com.valmevio.wbnetwork.exception.IExceptionHandler
import com.valmevio.wbnetwork.interfaces.IHttpEngine
import com.valmevio.wbnetwork.interfaces.IHttpObserver
import com.valmevio.wbnetwork.request.BaseRequest
import retrofit2.Retrofit
import kotlin.reflect.KClass

class RetrofitHttpClient(builder: RetrofitBuilder) :IHttpEngine{

    var retrofit:Retrofit = builder.build()
    /**
     * This must run after the line above, because build is what assigns builder.okClient.
     */
    private var okHttpClient = builder.okClient

    private var exceptionHandler: DefaultExceptionHandler = DefaultExceptionHandler()

    override fun <T : Any> post(url: String, request: BaseRequest, clazz: KClass<T>,observer: IHttpObserver) {

    }

    override fun <T : Any> get(url: String, request: BaseRequest, clazz: KClass<T>,observer:IHttpObserver) {
        TODO("not implemented")


    }

    override fun cancelAll() {
        okHttpClient.dispatcher().cancelAll()
    }

    override fun cancelByTag(tag:Any){
        val dispatcher = okHttpClient.dispatcher()

        // Only queued calls are checked; calls that are already running continue.
        val calls = dispatcher.queuedCalls()
        for (call in calls){
            // Tags are compared with equals, so a matching value in a different object still
            // cancels the call.
            if(tag == call.request().tag()){
                call.cancel()
            }
        }

    }

    override fun getExceptionHandler(): IExceptionHandler {
        return exceptionHandler
    }

}
