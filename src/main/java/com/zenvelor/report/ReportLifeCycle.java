/*
 * Hooks application start and initializes the report data singleton with the Application and the
 * business code below.
 */
package com.zenvelor.report;

import com.dortefen.androidcomponent.event.AppStartEvent;
import com.dortefen.androidcomponent.subscribeevent.SubScribeService;

/**
 * App 启动时初始化上报数据（BaseMsg）；录制、编辑、转码的上报管理器 init 时从这里复制 BaseMsg，
 * 没有它时不上报。
 */
public class ReportLifeCycle extends SubScribeService {

    /**
     * Package-private business code passed to ReportDataManager.init.
     */
    static final String BIZ = "videoapp";

    @Override
    public void onAppCreate(AppStartEvent event) {
        ReportDataManager.getInstance().init(event.getApplication(), BIZ);
    }
}
