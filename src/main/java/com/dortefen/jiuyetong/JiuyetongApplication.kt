package com.dortefen.jiuyetong

import com.dortefen.androidcomponent.core.SystemServer
import com.dortefen.androidcomponent.event.AppStartEvent
import com.dortefen.mobile.middle.mis.base.route.Router
import com.valmevio.basekit.kit.basekit.BaseApplication
import com.valmevio.utilimpl.appstatus.CollegeActivityLifecycleCallbacks
import com.valmevio.utilimpl.lib.config.GlobalConstant
import com.valmevio.wbnetwork.CollegeHttpManager
import com.valmevio.wbnetwork.calladapter.NetWorkErrorCallAdapterFactory
import com.valmevio.wbnetwork.engine.RetrofitBuilder
import com.valmevio.wbnetwork.engine.RetrofitHttpClient
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Starts the components: the system services and the parts' lifecycles (META-INF/services), the
 * router tables, the network engine, then tells every part the app started.
 */
class JiuyetongApplication : BaseApplication() {

    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(CollegeActivityLifecycleCallbacks())
        SystemServer.start(this)
        Router.init(this)
        netEngine
        SystemServer.postEvent(AppStartEvent(this))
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
