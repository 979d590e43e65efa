/*
 * Opens the app's main page and builds its privacy dialog. goToMainPage takes the page from the
 * jiuyetong.mainPage system property or a built-in default, strips the three-character type
 * prefix, and opens the result either as a web page or as an RN bundle. Both paths get a
 * FakeActivityDelegate from the Router. Each then calls its onCreate with a map whose
 * REQUEST_PROVIDER entry is a RequestProviderBean carrying the target in params.
 */
package com.dortefen.jiuyetong

import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonObject
import com.wb.college.kitimpl.kit.listeners.AdapterDialogListener
import com.wb.college.kitimpl.kit.views.DialogViewFactory
import com.wb.college.kitimpl.kit.views.PrivacyDialogView
import com.wb.college.kitimpl.lib.model.IPrivacyDialogMsg
import com.wb.college.kitimpl.lib.model.PrivacyContentBean
import com.dortefen.mobile.middle.mis.base.route.Router
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.FakeActivityDelegate
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.RequestProviderBean

/**
 * @description H5 or RN
 */
class HomeNavigation {
    /**
     * Both prefixes are three characters long, so stripping h5Prefix.length removes either one.
     */
    companion object {
        const val h5Prefix = "H5_"
        const val rnPrefix = "RN_"
    }

    fun goToMainPage(context: AppCompatActivity) {
        // A configured value always gets the H5 prefix, so it is opened as a web page. For
        // example, a value of home becomes H5_home, and the first branch passes home on.
        val url = System.getProperty("jiuyetong.mainPage")?.let { h5Prefix + it } ?: "H5_https://jobs.example/localitywork?abridge=rcsc002"
        when {
            url.startsWith(h5Prefix) -> {
                val toUrl = url.substring(h5Prefix.length)
                openH5Page(context, toUrl)
            }

            url.startsWith(rnPrefix) -> {
                // An RN_ value such as RN_demo yields the bundle ID demo.
                val toUrl = url.substring(h5Prefix.length)
                openRnPage(context, toUrl)
            }

            else -> {
                val toUrl = url.substring(h5Prefix.length)
                openH5Page(context, toUrl)
            }
        }
    }

    fun createPrivacyDialog(
        context: AppCompatActivity,
        confirm: () -> Unit,
        deny: () -> Unit
    ): PrivacyDialogView {

        val dialogFactory = DialogViewFactory()
        val content = PrivacyContentBean(context.resources.getString(R.string.kit_content), "yiqi")
        // The cast throws ClassCastException if the factory returns any other view type for this
        // message.
        val dialogView = dialogFactory.createDialogView(IPrivacyDialogMsg(content), context) as PrivacyDialogView
        dialogView.setPrivacyListener(object : AdapterDialogListener() {
            override fun confirm() {
                confirm()
            }

            override fun deny() {
                deny()
            }
        })
        return dialogView
    }

    private fun openH5Page(context: AppCompatActivity, url: String) {
        // The navigation result must be a FakeActivityDelegate, or this cast throws.
        val fakeActivityDelegate = Router.build("college://web/openWeb").navigation(context) as FakeActivityDelegate
        val data = hashMapOf<Any?, Any?>()
        val requestBean = RequestProviderBean()
        requestBean.service = ""
        requestBean.method = ""
        requestBean.platform = "native"
        // The URL travels in params, together with needClose set to false.
        requestBean.params = JsonObject().apply {
            addProperty("url", url)
            addProperty("needClose", false)
        }
        data[AbsServiceProvider.REQUEST_PROVIDER] = requestBean
        // No request callback is given here, unlike on the RN path.
        fakeActivityDelegate.onCreate(context, data, null, null)
    }

    private fun openRnPage(context: AppCompatActivity, bundleID: String) {
        val jumpProtocol = buildJumpProtocol(bundleID)
        val fakeActivityDelegate = Router.build("college://rn/ReactContainer").navigation(context) as FakeActivityDelegate
        // Every callback method is empty, so the outcome of opening the RN page is not reported
        // anywhere.
        val fakeJsbCallback = object : IRequestCallBack {
            override fun onSuccess(requestID: String?, result: Any?, extra: HashMap<*, *>?) {
            }

            override fun onFail(requestID: String?, errorCode: String?, errorMsg: String?, extra: HashMap<*, *>?) {
            }

            override fun onProgress(requestID: String?, result: Any?, extra: HashMap<*, *>?) {
            }

        }
        val requestProviderBean = RequestProviderBean()
        requestProviderBean.platform = "native"
        requestProviderBean.params = jumpProtocol
        val data = hashMapOf<Any?, Any?>()
        data[AbsServiceProvider.REQUEST_PROVIDER] = requestProviderBean
        fakeActivityDelegate.onCreate(context, data, fakeJsbCallback, null)
    }

    private fun buildJumpProtocol(bundleID: String): JsonObject {
        return JsonObject().apply {
            val control = JsonObject()
            // UI parameters are built but not attached to the protocol
            val uiParams = JsonObject().also {
                it.addProperty("isFullScreen", false)
                it.addProperty("statusBarMode", "dark")
                it.addProperty("statusBarColor", "#FFFFFF")
            }
            addProperty("bundleId", bundleID)
            addProperty("ipAddress", "")
            // Gson stores the same empty control object under both control and setting, so a later
            // change to it would appear under both keys.
            add("control", control)
            add("setting", control)
        }
    }
}
