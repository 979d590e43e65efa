/*
 * Pairs of save and get methods for action log values that must be readable across processes.
 * ActionLogController.ActionLogData.prepare copies getOperateInfo into the actionlog_operate
 * field.
 */
package com.dortefen.actionlog;

/**
 * actionlog的本地存储，需支持多进程读写（日志服务可运行在独立进程）
 */
public interface ISPSupportMultiProcess {

    void saveLogOpeate(String operate);

    String getLogOpeate();

    void saveFormatSource(String source);

    String getFormatSource();

    void saveOperateInfo(String operateInfo);

    String getOperateInfo();

    void saveGtId(String gtid);

    String getGtid();

    void saveClickId(String clickId);

    String getClickId();

    void saveActionLogHasLog(boolean hasLog);

    boolean getActionLogHasLog();

    void setSingleActionLog(boolean single);

    boolean isSingleActionlog();

    void saveMacAddress(String mac);

    String getMacAddress();
}
