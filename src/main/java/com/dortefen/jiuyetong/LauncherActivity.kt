package com.dortefen.jiuyetong

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.dortefen.androidcomponent.core.SystemServer
import com.dortefen.androidcomponent.event.MainPageEvent
import com.dortefen.androidcomponent.event.PrivacyRuleEvent
import com.valmevio.datastorageimpl.lib.utils.DBStorage
import com.valmevio.utilimpl.lib.config.GlobalConstant

/**
 * Asks for the privacy agreement; agree stores it and opens the main page, deny leaves the app.
 * Once agreed, a start opens the main page without asking; PrivacyRuleEvent went out then at the
 * app's start (JiuyetongApplication), once a process.
 */
class LauncherActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val navigation = HomeNavigation()
        if (DBStorage.getInstance().getBoolean(GlobalConstant.SPConstant.AGREE_RULE_KEY, false)) {
            openMainPage(navigation)
            return
        }
        navigation.createPrivacyDialog(this, {
            DBStorage.getInstance().put(GlobalConstant.SPConstant.AGREE_RULE_KEY, true)
            SystemServer.postEvent(PrivacyRuleEvent(application))
            openMainPage(navigation)
        }, { finish() }).show()
    }

    private fun openMainPage(navigation: HomeNavigation) {
        postMainPageEventWhenShown()
        navigation.goToMainPage(this)
    }

    /** Once the main page shows, tell the parts (IM logs in, push replays a stored click). */
    private fun postMainPageEventWhenShown() {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                if (activity === this@LauncherActivity) return
                application.unregisterActivityLifecycleCallbacks(this)
                SystemServer.postEvent(MainPageEvent())
                SystemServer.postEvent(com.valmevio.pushapi.events.MainPageEvent())
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
