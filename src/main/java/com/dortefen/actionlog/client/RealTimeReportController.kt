/*
 * Uploads action logs in real time using two background threads around one shared ActionLogQueue.
 * post wraps a record in a Message for a HandlerThread, and ReportHandler enqueues it on that
 * looper through the singleton instance. A separate worker thread loops forever: it blocks in
 * takeAll, joins the batch into one CRLF-separated text body, encodes it with LogBytesEncoder and
 * uploads it. If the upload reports any status other than "0" or throws, the whole batch goes to
 * writeToOldLog instead. The instance is created lazily by a holder object the first time instance
 * is read.
 */
package com.dortefen.actionlog.client

import android.annotation.SuppressLint
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.os.Process
import com.dortefen.actionlog.client.ActionLogController.ActionLogData
import com.dortefen.actionlog.service.ActionLogService
import com.dortefen.actionlog.service.LogUploader
import com.dortefen.actionlog.utils.ActionLogSetting
import com.dortefen.actionlog.utils.LogBytesEncoder
import com.dortefen.actionlog.utils.LogPrinter

class RealTimeReportController private constructor() {
    private val queue = ActionLogQueue()
    private val looper: Looper
    private val handler: Handler

    init {
        val handlerThread = HandlerThread("RealTimeReport", 10)
        handlerThread.start()
        looper = handlerThread.looper
        handler = RealTimeReportController.ReportHandler(looper)
        @SuppressLint("WrongConstant") val ioThread =
            Thread(Runnable {
                Process.setThreadPriority(10)
                // The loop never ends; each exception is logged and the next pass starts, and
                // takeAll blocks when nothing is queued, so the thread does not spin.
                while (true){
                    try {
                        upload()
                    } catch (e: Exception) {
                        LogPrinter.error(TAG, "", e)
                    }
                }
            })
        ioThread.start()
    }

    private fun upload() {
        LogPrinter.debug(TAG, "upLoadActionLog ")
        val list = queue.takeAll()

        LogPrinter.debug(TAG, "uploadsie " + list.size)
        val sb = StringBuilder()
        val initLen: Int = list.size
        for (i in 0 until initLen) {
            val info = list[i]
            val map = info.getParamMap()
            // Each record becomes one formatted line built from its log key and parameter map.
            sb.append(ActionLogService.formatLogFromMap(info.getLogKey(), map))
            sb.append("\r\n")
        }
        val c: String = sb.toString()
        val bcontent: ByteArray = c.toByteArray()
        val encoded: ByteArray? = LogBytesEncoder.encode(bcontent)
        // When encoding returns null, the batch is neither uploaded nor written to the old log.
        if (encoded != null) {
            try {
                val uploadStatu =
                    LogUploader.uploadBytes(ActionLogSetting.getApplicationContext(), encoded)
                // Only the exact status string "0" counts as a successful upload.
                if ("0" != uploadStatu) {
                    writeFallback(list)
                }

            } catch (e: Exception) {
                writeFallback(list)
            }
        }
        list.clear()
    }

    // 降级处理，删除实时上报队列数据，并聚合通道写老日志
    private fun writeFallback(list: ArrayList<ActionLogData>) {
        LogPrinter.debug(TAG, "writeLog to old")

        val size = list.size
        for (i in 0 until size) {
            val info = list[i]
            info.writeToOldLog()
        }
    }

    private fun enqueue(logData: ActionLogData) {
        queue.submit(logData)
    }

    fun post(logData: ActionLogData?) {
        // A null logData is still sent; the handler ignores messages whose obj is null.
        Message.obtain(handler, 1, logData).sendToTarget();
    }

    private class ReportHandler : Handler {


        constructor(thread_looper: Looper?) : super(thread_looper!!) {}

        public override fun handleMessage(msg: Message) {
            val logData = msg.obj
            if (logData != null) {
                // Because enqueue runs here, every queue submit from post happens on the handler
                // thread.
                RealTimeReportController.instance.enqueue(logData as ActionLogData)
            }
        }


    }

    private object InstanceHolder {
        val controller = RealTimeReportController()
    }

    companion object {
        private val TAG = RealTimeReportController::class.java.simpleName

        val instance: RealTimeReportController
            get() = RealTimeReportController.InstanceHolder.controller

    }
}
