/*
 * Posts report payloads to HTTP endpoints one at a time on a single background thread. Callers
 * hand an int type and a payload to send(), which queues them on the thread's Handler.
 * handleMessage() checks the payload class for that type, picks the matching URL from ReportUrls
 * and posts the body with HttpUtil. A failed post re-queues the same payload while it says it can
 * retry, and release() drops whatever is still queued.
 */
package com.zenvelor.report;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.zenvelor.report.message.CompositeReport;
import com.zenvelor.report.message.EditReport;
import com.zenvelor.report.message.ErrorReport;
import com.zenvelor.report.message.RawReport;
import com.zenvelor.report.message.ReportPayload;
import com.zenvelor.report.upload.HttpUtil;
import com.zenvelor.report.upload.ReportUrls;

public class ReportUploadThread extends HandlerThread implements Handler.Callback{
    /**
     * Created lazily by getInstance(); the lock around the second null check keeps two callers
     * from both constructing and starting a thread.
     */
    private static ReportUploadThread instance = null;
    private Handler mHandler = null;

    public static ReportUploadThread getInstance(){
        if (instance == null){
            synchronized (ReportUploadThread.class){
                if (instance == null) {
                    instance = new ReportUploadThread();
                }
            }
        }
        return instance;
    }

    /**
     * start() must come before getLooper(), because HandlerThread.getLooper() waits for the
     * started thread to prepare its looper; the Handler built on it with this as callback runs
     * handleMessage() on the post_upload thread.
     */
    private ReportUploadThread() {
        super("post_upload");
        this.start();
        mHandler = new Handler(this.getLooper(), this);
    }

    public void send(int type, ReportPayload payload) {
        Message message = mHandler.obtainMessage(type, payload);
        // obtainMessage puts type in what and the payload in obj; a payload for which
        // hasAttempts() is true waits 1000 ms, otherwise it is queued with no delay.
        mHandler.sendMessageDelayed(message, payload.hasAttempts() ? 1000 : 0);
    }

    /**
     * Callback interface you can use when instantiating a Handler to avoid
     * having to implement your own subclass of Handler.
     *
     * @param msg A {@link Message Message} object
     * @return True if no further handling is desired
     */
    @Override
    public boolean handleMessage(Message msg) {
        Object obj = msg.obj;
        String reportBody = "";
        String reportUrl = "";
        ReportPayload reportPayload = new ReportPayload();
        // Types 1 to 6 each expect one payload class and one URL getter; an obj of the wrong class
        // is logged and dropped, with no post and no retry.
        switch (msg.what) {
            case 1:
                if (!(obj instanceof CompositeReport)) {
                    Log.e("ReportActuator", "RECORDER :传入的数据结构不符");
                    return false;
                }
                CompositeReport composite = (CompositeReport) obj;
                reportPayload = composite;
                reportBody = composite.getBody();
                reportUrl = ReportUrls.getRecorderUrl();
                Log.e("ReportActuator", "RECORDER handleMessage: " + reportBody);
                break;
            case 3:
                if (!(obj instanceof EditReport)) {
                    Log.e("ReportActuator", "EDITOR:传入的数据结构不符");
                    return false;
                }
                EditReport editReport = (EditReport) obj;
                reportPayload = editReport;
                reportBody = editReport.getBody();
                reportUrl = ReportUrls.getEditorUrl();
                Log.e("ReportActuator", "EDITOR handleMessage: " + reportBody);
                break;
            case 5:
                if (!(obj instanceof RawReport)) {
                    Log.e("ReportActuator", "TRANSCODE:传入的数据结构不符");
                    return false;
                }
                RawReport video = (RawReport) obj;
                reportPayload = video;
                reportBody = video.getBody();
                reportUrl = ReportUrls.getTranscodeUrl();
                Log.e("ReportActuator", "TRANSCODE handleMessage: " + reportBody);
                break;
            case 2:
                if (!(obj instanceof ErrorReport)) {
                    Log.e("ReportActuator", "ERROR:传入的数据结构不符");
                    return false;
                }
                ErrorReport recorderError = (ErrorReport) obj;
                reportPayload = recorderError;
                reportBody = recorderError.getBody();
                reportUrl = ReportUrls.getRecorderErrorUrl();
                Log.e("ReportActuator", "EDITOR handleMessage--" + msg.what + ":" + reportBody);
                break;
            case 4:
                if (!(obj instanceof ErrorReport)) {
                    Log.e("ReportActuator", "ERROR:传入的数据结构不符");
                    return false;
                }
                ErrorReport editError = (ErrorReport) obj;
                reportPayload = editError;
                reportBody = editError.getBody();
                reportUrl = ReportUrls.getEditorErrorUrl();
                Log.e("ReportActuator", "EDITOR handleMessage--" + msg.what + ":" + reportBody);
                break;
            case 6:
                if (!(obj instanceof ErrorReport)) {
                    Log.e("ReportActuator", "ERROR:传入的数据结构不符");
                    return false;
                }
                ErrorReport transcodeError = (ErrorReport) obj;
                reportPayload = transcodeError;
                reportBody = transcodeError.getBody();
                reportUrl = ReportUrls.getTranscodeErrorUrl();
                Log.e("ReportActuator", "EDITOR handleMessage--" + msg.what + ":" + reportBody);
                break;
            default:
                break;
        }
        Log.e("ReportActuator", " reportUrl:" + reportUrl);
        // The post runs synchronously on this thread, so later messages wait until it returns.
        HttpUtil.Response response = HttpUtil.post(reportUrl,reportBody);
        if (!response.success) {
            // A retryable payload has its attempt count raised and is re-sent under the same type,
            // where send() applies its delay rule through hasAttempts(); otherwise the failure is
            // only logged.
            if (reportPayload.canRetry()) {
                reportPayload.incrementAttempts();
                this.send(msg.what, reportPayload);
            }
            Log.e("ReportActuator", "response failed: " + response.body);
        }else{
            Log.e("ReportActuator", msg.what + "-上报成功");
        }
        // The Handler is not subclassed, so returning false only leads to the base Handler's empty
        // handleMessage.
        return false;
    }


    /**
     * Removes every queued message, pending retries included; the looper thread keeps running, so
     * the shared instance still accepts later sends.
     */
    public void release() {
        if (mHandler!=null){
            mHandler.removeCallbacksAndMessages(null);
        }
    }
}
