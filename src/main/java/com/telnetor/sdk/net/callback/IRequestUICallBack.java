/*
 * Moves request callbacks, which may arrive on any thread, to the Android main thread. onSuccess,
 * onFail and onProgress pack their arguments into a HashMap under fixed string keys and post it as
 * a Message tagged with one of three codes. UIHandler, bound to the main looper, unpacks the map
 * by the same keys and calls onUIThreadSuccess, onUIThreadFail or onUIProgress. Subclasses
 * implement the two result methods and may override onUIProgress.
 */
package com.telnetor.sdk.net.callback;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public abstract class IRequestUICallBack implements IRequestCallBack, IProgressCallBack {

    /**
     * Created in the constructor, so each callback object gets its own handler on the main looper.
     */
    private final Handler mHandler;

    /**
     * Message.what codes shared by the three senders and handleMessage.
     */
    private static final int REQUEST_SUCCESS = 0x1;
    private static final int REQUEST_FAIL = 0x2;
    private static final int REQUEST_PROGRESS = 0x3;

    /**
     * Static, holding the callback strongly, so queued messages keep the callback alive until they
     * are handled.
     */
    private static class UIHandler extends Handler {
        private final WeakReference<IRequestUICallBack> callBackRef;
        private final IRequestUICallBack strongCallBack;

        public UIHandler(Looper defaultLooper,
                         IRequestUICallBack uiProgressRequestListener) {
            super(defaultLooper);
            callBackRef = new WeakReference<>(uiProgressRequestListener);
            strongCallBack = uiProgressRequestListener;
        }

        @Override
        public void handleMessage(Message msg) {
            IRequestUICallBack callBack = this.callBackRef.get();
            switch (msg.what) {
                case REQUEST_SUCCESS:
                    if(callBack != null) {
                        HashMap map = (HashMap) msg.obj;
                        // The keys read here must match those written in onSuccess; the size check
                        // skips an absent or empty payload.
                        if (map != null && map.size() > 0) {
                            String requestID = (String) map.get("requestID");
                            Object result = map.get("result");
                            HashMap extra = (HashMap) map.get("extra");
                            callBack.onUIThreadSuccess(requestID,result,extra);
                        }
                    }
                    break;
                case REQUEST_FAIL:
                    if (callBack != null) {
                        HashMap map= (HashMap) msg.obj;
                        if (map != null && map.size() > 0) {
                            String requestID = (String) map.get("requestID");
                            String errorCode = (String) map.get("errorCode");
                            String errorMsg = (String) map.get("errorMsg");
                            HashMap extra = (HashMap) map.get("extra");
                            callBack.onUIThreadFail(requestID,errorCode,errorMsg,extra);
                        }
                    }
                    break;
                case REQUEST_PROGRESS:
                    if (callBack != null) {
                        HashMap map = (HashMap) msg.obj;
                        if (map != null && map.size() > 0) {
                            String requestID = (String) map.get("requestID");
                            // The values were boxed when put into the map, so these casts unbox
                            // them; a missing key would throw a NullPointerException.
                            long bytesWrite = (long) map.get("bytesWrite");
                            long contentLength = (long) map.get("contentLength");
                            boolean done = (boolean) map.get("done");
                            callBack.onUIProgress(requestID,bytesWrite,contentLength,done);
                        }
                    }
                    break;
                default:
                    // Unknown codes go to Handler's default handling, which does nothing.
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    @Override
    public void onSuccess(final String requestID, final Object result, final HashMap extra) {
        // Message.obtain reuses a pooled Message; the call returns right after posting, without
        // waiting for onUIThreadSuccess.
        Message message = Message.obtain();
        HashMap map = new HashMap();
        map.put("requestID",requestID);
        map.put("result",result);
        map.put("extra",extra);
        message.obj = map;
        message.what = REQUEST_SUCCESS;
        mHandler.sendMessage(message);

    }

    @Override
    public void onFail(final String requestID, final String errorCode, final String errorMsg, final HashMap extra) {
        Message message = Message.obtain();
        HashMap map= new HashMap();
        map.put("requestID",requestID);
        map.put("errorCode",errorCode);
        map.put("errorMsg",errorMsg);
        map.put("extra",extra);
        message.obj = map;
        message.what = REQUEST_FAIL;
        mHandler.sendMessage(message);
    }


    @Override
    public void onProgress(final String requestID,final long bytesWrite, final long contentLength, final boolean done) {
        Message message = Message.obtain();
        HashMap map = new HashMap();
        map.put("requestID",requestID);
        // bytesWrite, contentLength and done are autoboxed to Long and Boolean here.
        map.put("bytesWrite",bytesWrite);
        map.put("contentLength",contentLength);
        map.put("done",done);
        message.obj = map;
        message.what = REQUEST_PROGRESS;
        mHandler.sendMessage(message);
    }

    /**
     * Empty by default, so subclasses that ignore progress need not override it.
     */
    public void onUIProgress(String requestId, long bytesWrite, long contentLength, boolean done) {

    }

    public abstract void onUIThreadSuccess(String requestID, Object result, HashMap extra);

    public abstract void onUIThreadFail(String requestID, String errorCode, String errorMsg, HashMap extra);

    /**
     * Binds the handler to the main looper whatever thread constructs the object, so the onUI
     * methods are always called on the main thread.
     */
    public IRequestUICallBack() {
        mHandler = new UIHandler(Looper.getMainLooper(), this);
    }
}
