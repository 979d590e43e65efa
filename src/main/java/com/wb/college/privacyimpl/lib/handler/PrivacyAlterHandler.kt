/*
 * Shows a dialog asking the user to accept an updated privacy agreement when the server reports a
 * version newer than the one stored locally. handlePrivacyStray registers a one-shot observer on
 * the view model's LiveData and then requests the info, passing the package name and the stored
 * version. The stored "privacyVersion" is the shared state: it is written on first launch and on
 * confirm, and read both for the request and for the comparison. Confirming saves the new version,
 * denying closes the activity's task, and tapping content opens it through a routed web delegate.
 */
package com.wb.college.privacyimpl.lib.handler

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.gson.JsonObject
import com.wb.college.kitimpl.kit.listeners.AdapterDialogListener
import com.wb.college.kitimpl.kit.views.DialogViewFactory
import com.wb.college.kitimpl.lib.model.PrivacyAlterMsg
import com.wb.college.kitimpl.lib.model.PrivacyContentBean
import com.wb.college.privacyimpl.lib.model.PrivacyAlterInfo
import com.wb.college.privacyimpl.lib.viewmodles.PrivacyAlterViewModel
import com.valmevio.datastorageimpl.lib.utils.DBStorage
import com.dortefen.mobile.middle.mis.base.route.Router
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.FakeActivityDelegate
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.RequestProviderBean

class PrivacyAlterHandler(private val activity: AppCompatActivity) {
    private var viewModel: PrivacyAlterViewModel? = null
    /**
     * Placeholder until data arrives; the dialog listener reads this field, so confirm stores the
     * version of the dialog that was shown.
     */
    private var privacyAlterInfo: PrivacyAlterInfo =
        PrivacyAlterInfo(0, "")

    init {
        // 初始化viewModel
        initViewModel()
    }

    private fun initViewModel() {
        // The provider is scoped to the activity, so handlers built on the same activity share one
        // view model instance.
        viewModel = ViewModelProvider(activity).get(PrivacyAlterViewModel::class.java)
    }


    fun handlePrivacyStray() {
        viewModel?.apply {
            this.privacyLiveData.observe(activity, object : Observer<PrivacyAlterInfo> {
                override fun onChanged(data: PrivacyAlterInfo?) {
                    // 注销
                    this@apply.privacyLiveData.removeObserver(this)

                    if (data == null) return
                    // On first launch the server version is recorded as already accepted and no
                    // dialog is shown, so only later upgrades prompt.
                    val isFirstEnter = DBStorage.getInstance().getBoolean("is_first_enter", true)
                    if (isFirstEnter) {
                        // 第一次进入应用
                        DBStorage.getInstance().put("is_first_enter", false)
                        DBStorage.getInstance().put("privacyVersion", data.agreementVersion)
                        return
                    }

                    // 已经同意过隐私协议
                    val isAgree = DBStorage.getInstance().getBoolean("is_agree_rule", false)
                    // Users who never agreed to the rules get no update dialog.
                    if (!isAgree) return

                    privacyAlterInfo = data
                    // 版本高于本地
                    if (DBStorage.getInstance().getInteger("privacyVersion", 0).toInt() <
                        privacyAlterInfo.agreementVersion
                    ) {
                        // createDialogView can return null, in which case nothing is shown and no
                        // version is stored.
                        val dialogView = DialogViewFactory()
                            .createDialogView(
                                PrivacyAlterMsg(
                                    PrivacyContentBean(
                                        data.agreementContent,
                                        "yiqi"
                                    )
                                ), activity
                            )
                        dialogView?.setPrivacyListener(object : AdapterDialogListener() {
                            override fun confirm() {
                                // Saving the version makes the next launch compare equal, so the
                                // user is not prompted again.
                                DBStorage.getInstance().put("privacyVersion", privacyAlterInfo.agreementVersion)
                            }

                            override fun deny() {
                                // finishAffinity finishes this activity and those below it in the
                                // same task.
                                activity.finishAffinity()
                            }

                            override fun onClickContent(content: String?) {
                                // Inside run, this is the tapped content string, which is passed
                                // on as the url.
                                content?.run {
                                    if (isNotEmpty()) {
                                        val fakeActivityDelegate =
                                            Router.build("college://web/openWeb").navigation(activity) as FakeActivityDelegate?
                                        fakeActivityDelegate?.let {
                                            val requestData = HashMap<Any, Any>()
                                            val bean = RequestProviderBean()
                                            bean.service = ""
                                            bean.method = ""
                                            // Service and method are left empty; only the platform
                                            // and the params carrying the url and needClose are
                                            // set.
                                            bean.platform = "native"
                                            val params = JsonObject()
                                            params.addProperty("url", this)
                                            params.addProperty("needClose", true)
                                            bean.params = params
                                            requestData[AbsServiceProvider.REQUEST_PROVIDER] = bean
                                            it.onCreate(activity, requestData, null, null)
                                        }
                                    }
                                }
                            }
                        })
                        dialogView?.show()
                    }
                }

            })
        }
        // Issued after the observer is registered, so the result reaches it.
        viewModel?.getPrivacyInfo(
            activity.packageName,
            DBStorage.getInstance().getInteger("privacyVersion", 0)
        )
    }
}
