package com.dortefen.jiuyetong

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.dortefen.androidcomponent.core.SystemServer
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
            navigation.goToMainPage(this)
        }, { finish() }).show()
    }
}
