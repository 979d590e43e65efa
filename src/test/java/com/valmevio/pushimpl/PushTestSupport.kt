package com.valmevio.pushimpl

import android.app.Activity
import android.os.Looper
import com.dortefen.androidcomponent.CubeEmit
import com.dortefen.androidcomponent.annotation.Subscribe
import com.dortefen.mobile.middle.mis.base.route.Router
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.FakeActivityDelegate
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.RequestProviderBean
import com.google.gson.JsonParser
import com.mob.pushsdk.MobPush
import com.mob.pushsdk.MobPushCustomMessage
import com.valmevio.pushapi.events.PushMessageArrivedEvent
import com.valmevio.pushapi.events.PushNotificationClickedEvent
import org.robolectric.Shadows.shadowOf

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** What a provider answered through its IRequestCallBack. */
class RouteAnswer {
    var success: HashMap<*, *>? = null
    var fail: String? = null
}

/** Calls a "college://" service route as the web and RN bridges do. */
fun callRoute(path: String, activity: Activity, params: String? = null): RouteAnswer {
    val answer = RouteAnswer()
    val delegate = Router.build(path).navigation<Any>(activity) as FakeActivityDelegate
    val bean = RequestProviderBean()
    bean.platform = "native"
    bean.params = params?.let { JsonParser.parseString(it) }
    delegate.onCreate(activity, hashMapOf<Any, Any>("requestBean" to bean), object : IRequestCallBack {
        override fun onSuccess(requestID: String?, result: Any?, extra: HashMap<*, *>?) {
            answer.success = extra
        }

        override fun onFail(requestID: String?, errorCode: String?, errorMsg: String?, extra: HashMap<*, *>?) {
            answer.fail = errorMsg
        }

        override fun onProgress(requestID: String?, result: Any?, extra: HashMap<*, *>?) {}
    }, null)
    idle()
    return answer
}

/** A custom message as the MobPush server sends it: title, content and the app's custom_content. */
fun deliverMobMessage(title: String?, content: String?, customContent: String?) {
    val extras = HashMap<String, String>()
    title?.let { extras["title"] = it }
    content?.let { extras["content"] = it }
    customContent?.let { extras["custom_content"] = it }
    MobPush.deliverCustomMessage(MobPushCustomMessage(content, "mob-msg", extras))
    idle()
}

/** Records the push events posted on the app's event bus while registered. */
class PushEventRecorder {
    val arrived = ArrayList<PushMessageArrivedEvent>()
    val clicked = ArrayList<PushNotificationClickedEvent>()

    @Subscribe
    fun onArrived(event: PushMessageArrivedEvent) {
        arrived.add(event)
    }

    @Subscribe
    fun onClicked(event: PushNotificationClickedEvent) {
        clicked.add(event)
    }

    fun register(): PushEventRecorder {
        CubeEmit.instance.register(this)
        return this
    }

    fun unregister() {
        CubeEmit.instance.unRegister(this)
    }
}
