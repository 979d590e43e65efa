package com.dortefen.jiuyetong

import com.dortefen.androidcomponent.core.ComponentContext
import com.dortefen.androidcomponent.core.SystemServer
import com.dortefen.androidcomponent.event.AppStartEvent
import com.dortefen.androidcomponent.event.PrivacyRuleEvent
import com.dortefen.androidcomponent.lifecycle.ComponentService
import com.dortefen.androidcomponent.util.ProcessUtil
import com.dortefen.mobile.middle.mis.base.route.Router
import com.valmevio.basekit.kit.basekit.BaseApplication
import com.valmevio.datastorageimpl.lib.utils.DBStorage
import com.valmevio.utilimpl.appstatus.CollegeActivityLifecycleCallbacks
import com.valmevio.utilimpl.lib.config.GlobalConstant
import com.valmevio.wbnetwork.CollegeHttpManager
import com.valmevio.wbnetwork.calladapter.NetWorkErrorCallAdapterFactory
import com.valmevio.wbnetwork.engine.RetrofitBuilder
import com.valmevio.wbnetwork.engine.RetrofitHttpClient
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Starts the components: the system services and the parts' lifecycles (META-INF/services), the
 * router tables, the network engine, then tells every part the app started (and, once agreed
 * before, the privacy agreement).
 */
class JiuyetongApplication : BaseApplication() {

    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(CollegeActivityLifecycleCallbacks())
        SystemServer.start(this)
        (ComponentContext.getService(ComponentContext.LIFECYCLE_SERVICE) as ComponentService).onAppCreate(this, ProcessUtil.getCruProcessName(this))
        Router.init(this)
        netEngine
        SystemServer.postEvent(AppStartEvent(this))
        if (DBStorage.getInstance().getBoolean(GlobalConstant.SPConstant.AGREE_RULE_KEY, false)) {
            SystemServer.postEvent(PrivacyRuleEvent(this))
        }
    }

    companion object {
        /**
         * Made once a process (CollegeHttpManager takes one engine), on the server the app has
         * switched to, else the production one.
         */
        private val netEngine by lazy {
            val server = GlobalConstant.NetConfig.currentServerUrl.ifEmpty { GlobalConstant.NetConfig.PRODUCTION_SERVER_URL }
            CollegeHttpManager.prepareNetEngine(RetrofitHttpClient(RetrofitBuilder.getInstance().baseUrl(server)
                .addCallAdapterFactory(NetWorkErrorCallAdapterFactory()).addConvertFactory(GsonConverterFactory.create())))
        }
    }
}
