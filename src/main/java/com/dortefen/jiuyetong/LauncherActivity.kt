package com.dortefen.jiuyetong

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.dortefen.androidcomponent.core.SystemServer
import com.dortefen.androidcomponent.event.MainPageEvent
import com.dortefen.androidcomponent.event.PrivacyRuleEvent

/**
 * Asks for the privacy agreement; agree opens the main page, deny leaves the app.
 */
class LauncherActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val navigation = HomeNavigation()
        navigation.createPrivacyDialog(this, {
            SystemServer.postEvent(PrivacyRuleEvent(application))
            postMainPageEventWhenShown()
            navigation.goToMainPage(this)
        }, { finish() }).show()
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
