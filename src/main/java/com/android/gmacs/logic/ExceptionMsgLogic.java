/*
 * Turns message-send error codes into user-facing handling, chiefly a captcha flow that holds
 * failed messages until the user passes a check. Messages failing with code 40021 join a shared
 * pending set and one captcha is requested; the dialog's result leads to validateCaptcha or
 * failPendingMessages, which empty the set and report through the callback on the UI thread. The
 * object follows its LifecycleOwner: it registers in the constructor and drops its context,
 * callback and pending messages on destroy.
 */
package com.android.gmacs.logic;

import android.app.Activity;
import android.content.Context;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.gmacs.utils.ExecutorUtil;
import com.android.gmacs.utils.ToastUtil;
import com.common.gmacs.core.BusinessManager;
import com.common.gmacs.core.ClientManager;
import com.common.gmacs.core.WChatClient;
import com.common.gmacs.msg.data.IMTipMsg;
import com.common.gmacs.parse.captcha.Captcha2;
import com.common.gmacs.parse.message.Message;
import com.dortefen.xxzl.vcode.Captcha;
import com.dortefen.xxzl.vcode.CaptchaListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ExceptionMsgLogic implements LifecycleObserver {
    /**
     * A set, so a message reported twice is held once; every read and clear happens under a lock
     * on this set.
     */
    private final HashSet<Message> pendingMessages = new HashSet();
    Context context;
    private WChatClient client;
    /**
     * Keeps later 40021 errors from opening a second captcha; it is reset only when validation
     * succeeds or the pending messages are failed.
     */
    private boolean captchaPending = false;

    private ExceptionMsgCallback callback;

    public ExceptionMsgLogic(int clientInstance, Activity activity, LifecycleOwner owner, ExceptionMsgCallback callback) {
        // For a null or destroyed owner, client stays null and handleExceptionMsg ignores every
        // error.
        if (owner != null && owner.getLifecycle().getCurrentState() != Lifecycle.State.DESTROYED) {
            client = WChatClient.at(clientInstance);
            this.context = activity;
            this.callback = callback;
            owner.getLifecycle().addObserver(this);
        }
    }

    public void handleExceptionMsg(int clientInstance, int errCode, String errMsg, Message msg) {
        if (client == null) {
            return;
        }
        if (errCode == 40021) {
            synchronized (pendingMessages) {
                pendingMessages.add(msg);
                // Each new message gets send status 1 and the whole set is reported as
                // unsuccessful at once; the callback gets a copy because it runs later on the UI
                // thread while the set may change.
                msg.setMsgSendStatus(1);
                int size = pendingMessages.size();
                List<Message> copyMsgList = size != 0 ? new ArrayList<>(pendingMessages) : null;
                notifyCaptchaResult(false, copyMsgList);
                if (!captchaPending) {
                    captchaPending = true;
                    requestCaptcha();
                }
            }
        } else if (errCode == 42001) {
            insertTipMessage(errMsg, msg);
        } else if (errCode != 42032) {
            ToastUtil.showToast(errMsg);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_ANY)
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            release();
            source.getLifecycle().removeObserver(this);
        }
    }

    private void requestCaptcha() {
        client.getBusinessManager().getCaptcha2(new BusinessManager.GetCaptcha2Cb() {
            @Override
            public void onGetCaptcha2(int status, String msg, final Captcha2 captcha) {
                // A nonzero status fails all pending messages; status 0 opens the dialog on the UI
                // thread, but only while the context has not been released.
                if (status == 0) {
                    if (captcha != null) {
                        ExecutorUtil.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (context != null) {
                                    Captcha.showCode(context, captcha.sessionId, new CaptchaListener() {
                                        @Override
                                        public void onFinish(int code, String ext, String msg) {
                                            // Results -2 and -1 fail the pending messages, 1 sends
                                            // msg as the answer for this captcha's level and
                                            // sessionId, and any other result leaves them pending.
                                            switch (code) {
                                                case -2:
                                                case -1:
                                                    failPendingMessages();
                                                    break;
                                                case 1:
                                                    validateCaptcha(captcha.level, captcha.sessionId, msg);
                                                    break;
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                } else {
                    failPendingMessages();
                }
            }
        });
    }


    /**
     * Marks each pending message with send status 2, reports a snapshot as a failure and empties
     * the set; with an empty set only the flag is reset and no callback fires.
     */
    final void failPendingMessages() {
        List<Message> tempMsgList = null;
        synchronized (pendingMessages) {
            if (pendingMessages.size() != 0) {
                for (Message msg : pendingMessages) {
                    msg.setMsgSendStatus(2);
                }
                tempMsgList = new ArrayList<>(pendingMessages);
                pendingMessages.clear();
            }
        }
        captchaPending = false;
        if (tempMsgList != null) {
            notifyCaptchaResult(false, tempMsgList);
        }
    }

    /**
     * On status 0 the pending messages are handed back as a success with their send status
     * unchanged; otherwise they are failed and the server's msg is toasted.
     */
    final void validateCaptcha(int level, String sessionId, String code) {
        client.getBusinessManager().validateCaptcha2(level, sessionId, code, new ClientManager.CallBack() {
            @Override
            public void done(int status, String msg) {
                List<Message> tempMsgList = null;
                if (status == 0) {
                    synchronized (pendingMessages) {
                        if (pendingMessages.size() != 0) {
                            tempMsgList = new ArrayList<>(pendingMessages);
                            pendingMessages.clear();
                        }
                    }
                    captchaPending = false;
                    if (tempMsgList != null) {
                        notifyCaptchaResult(true, tempMsgList);
                    }
                } else {
                    failPendingMessages();
                    ToastUtil.showToast(msg);
                }
            }
        });
    }

    //在UI界面展示文本提示
    private void insertTipMessage(String tips, Message msg) {
        IMTipMsg textMsg = new IMTipMsg();
        textMsg.mText = tips;
        // Reuses the failed message's talk type, sender, receiver and refer so the tip lands in
        // that conversation.
        client.getMessageManager().insertLocalMessage(msg.mTalkType, msg.mSenderInfo, msg.mReceiverInfo, msg.getRefer(), textMsg, true, true, true, null);
    }

    /**
     * callback is read when the runnable runs, so results arriving after release are dropped.
     */
    private void notifyCaptchaResult(final boolean isSucc, final List<Message> msgs) {
        ExecutorUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCaptchaResultCallBack(isSucc, msgs);
                }
            }
        });
    }

    private void release() {
        callback = null;
        context = null;
        synchronized (pendingMessages) {
            if (pendingMessages.size() != 0) {
                pendingMessages.clear();
            }
        }
    }

    public interface ExceptionMsgCallback{
        void onCaptchaResultCallBack(boolean succ, List<Message> msgList);
    }
}
