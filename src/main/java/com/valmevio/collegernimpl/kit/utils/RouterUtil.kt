/*
 * Opens a route-based container page for an Activity. getInstance returns one lazily built
 * RouterUtil. openRNContainer logs, then passes a fixed route to openRouterPage. That method
 * resolves the route to a FakeActivityDelegate, wraps the caller's JSON params in a
 * RequestProviderBean tagged "native", and starts the delegate with a callback that logs only
 * successful results.
 */
package com.valmevio.collegernimpl.kit.utils

import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonObject
import com.valmevio.logimpl.log.CollegeAndroidLog
import com.dortefen.mobile.middle.mis.base.route.Router
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.FakeActivityDelegate
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.RequestProviderBean
import kotlin.jvm.JvmStatic

class RouterUtil {
    companion object {
        @JvmStatic
        fun getInstance(): RouterUtil {
            // Kotlin's default lazy is synchronized, so the first call builds the instance once,
            // even when several threads call at the same time.
            return RouterUtilHolder.instance.value
        }
    }

    private object RouterUtilHolder {
        val instance: Lazy<RouterUtil> = lazy { RouterUtil() }

    }

    fun openRNContainer(context: AppCompatActivity, params: JsonObject) {
        CollegeAndroidLog.instance.d("the launch is start" )
        CollegeAndroidLog.instance.d("the method is called" )
        openRouterPage(context, "college://rn/ReactContainer", params)
    }

    private fun openRouterPage(context: AppCompatActivity, path: String, params: JsonObject) {

        // The cast throws ClassCastException if the route resolves to any object that is not a
        // FakeActivityDelegate.
        val fakeActivityDelegate = Router.build(path).navigation(context) as FakeActivityDelegate
        val requestProviderBean = RequestProviderBean()
        requestProviderBean.platform = "native"
        requestProviderBean.params = params
        // The bean is passed under the "requestBean" key in the map handed to the delegate.
        val data = hashMapOf<Any, Any>("requestBean" to requestProviderBean)

        fakeActivityDelegate.onCreate(
            context, data, object : IRequestCallBack {
                override fun onSuccess(
                    requestID: String,
                    result: Any?,
                    extra: HashMap<*, *>?
                ) {
                    // Result and extra are each logged through toString only when non-null.
                    if (result != null) CollegeAndroidLog.instance.d(result.toString())
                    if (extra != null) CollegeAndroidLog.instance.d(extra.toString())
                }

                override fun onFail(
                    requestID: String,
                    errorCode: String,
                    errorMsg: String,
                    extra: HashMap<*, *>?
                ) {
                }

                override fun onProgress(
                    requestID: String,
                    result: Any,
                    extra: HashMap<*, *>?
                ) {
                }
            }, null
        )
    }

}
