/*
 * Requests an SMS or voice verification code for a phone number and publishes the outcome. A
 * public requestPhoneCode overload first stores the phone, code type and warn key in fields. It
 * then calls the private overload, which cancels any request in flight and starts a new one
 * through PassportRequests using the current voice type. The image-code and slider listeners set
 * in the constructor resend using the stored phone, so a public overload must run before any
 * retry. Each response becomes a (success, bean) pair, is handed to the UI actions under key 10
 * and is reported through LoginReporter.
 */
package com.dortefen.loginsdk.login;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import com.dortefen.loginsdk.external.Request;
import com.dortefen.loginsdk.internal.LoginReporter;
import com.dortefen.loginsdk.log.LOGGER;
import com.dortefen.loginsdk.model.SliderCodeReqBean;
import com.dortefen.loginsdk.model.UserCenter;
import com.dortefen.loginsdk.model.VerifyMsgBean;
import com.dortefen.loginsdk.mvp.UIAction;
import com.dortefen.loginsdk.network.PassportRequests;
import com.dortefen.loginsdk.network.RequestCallback;
import com.dortefen.loginsdk.network.WuBaRequest;
import com.dortefen.loginsdk.utils.ErrorCode;

/**
 * 发送短信验证码
 */
public class PhoneCodeSenderPresenter extends LoginRxBasePresenter {
    /**
     * Values sent as the voice type; the public setters below switch only between SMS and
     * VOICE_58.
     */
    private static final int SMS = 0;
    private static final int VOICE_58 = 1;
    private static final int VOICE_USER = 2;

    /**
     * Key under which actions added by addSMSCodeSentAction receive each send result.
     */
    private final int ACTION_KEY_SMS_CODE_SENT = 10;// 发送验证码的结果

    /**
     * Handle of the request in flight, kept so cancelRequest can stop it before a new send or on
     * exit.
     */
    private WuBaRequest requestTask;

    private String mPhone;
    private String mCodeType;
    /**
     * Starts as an empty string so a send made before bindData still passes a non-null warn key.
     */
    private String mWarnKey = "";
    private int mVoiceType = SMS;
    /**
     * Set only by the four-argument overload and reused by image and slider retries when the
     * stored phone contains '*'.
     */
    private String mBizToken;

    /**
     * The next send reads mVoiceType, so call changeToSmsType or changeToVoiceType before
     * requestPhoneCode.
     */
    public boolean isSmsType() {
        return mVoiceType == SMS;
    }

    public void changeToSmsType() {
        mVoiceType = SMS;
    }

    public void changeToVoiceType() {
        mVoiceType = VOICE_58;
    }

    public PhoneCodeSenderPresenter(Activity activity) {
        setActivity(activity);
        mLoginImageVerifyHelper.setOnBtnClickListener(new LoginImageVerifyHelper.OnBtnClickListener() {

            @Override
            public void onImageCodeConfirm(String vCodeInput, String vCodeKey, Object object) {
                // Retries only after a public overload has stored a phone. A phone containing '*'
                // resends mBizToken as the slider token, and any other phone sends an empty token
                // along with the typed image code and its key.
                if (!TextUtils.isEmpty(mPhone)) {
                   if(mPhone.contains("*")){
                       requestPhoneCode(mPhone, vCodeInput, vCodeKey, mBizToken,null);
                   }else{
                       requestPhoneCode(mPhone, vCodeInput, vCodeKey,"",null);
                   }
                }
            }

            @Override
            public void onBack() {

            }

            @Override
            public void onCancel(Object object) {

            }

            @Override
            public void onSliderResult(int type, SliderCodeReqBean res) {
                // Only a slider result of type 1 with a stored phone triggers a resend; the slider
                // bean replaces the image code, which is then sent empty.
                if (type == 1 && !TextUtils.isEmpty(mPhone)) {
                    if(mPhone.contains("*")){
                        requestPhoneCode(mPhone, "", "", mBizToken,res);
                    }else{
                        requestPhoneCode(mPhone, "", "", "",res);
                    }
                }
            }
        });
    }

    @Override
    public void bindData(Bundle data) {
        super.bindData(data);
        if (data != null) {
            // The warn key is read from getArguments() rather than from data, and stays empty when
            // the key is absent.
            mWarnKey = getArguments().getString("warnkey", "");
        }
    }

    @Override
    public void attach(Object target) {
        super.attach(target);
    }

    /**
     * The action gets a pair for every send; on a network error the pair is (false, null).
     */
    public void addSMSCodeSentAction(UIAction<Pair<Boolean, VerifyMsgBean>> action) {
        addActionWith(ACTION_KEY_SMS_CODE_SENT, action);
    }

    /**
     * Stores all four values, then sends with an empty image code and key, passing token in the
     * slider-token position.
     */
    public void requestPhoneCode(String phone, String codeType, String warnKey, String token) {
        mPhone = phone;
        mCodeType = codeType;
        mWarnKey = warnKey;
        mBizToken = token;
        requestPhoneCode(phone, "", "", token,null);

    }

    /**
     * Reuses the warn key stored by bindData or by an earlier send.
     */
    public void requestPhoneCode(String phone, String codeType) {
        requestPhoneCode(phone, codeType, mWarnKey);
    }

    /**
     * Sends with a null slider token, while mBizToken from an earlier four-argument call stays in
     * its field for retries.
     */
    public void requestPhoneCode(String phone, String codeType, String warnKey) {
        mPhone = phone;
        mCodeType = codeType;
        mWarnKey = warnKey;
        requestPhoneCode(phone, "", "", null,null);

    }

    private void requestPhoneCode(String phone, String vcode, String vCodeKey, String sliderToken,SliderCodeReqBean res) {
        // Cancels the previous request so only the latest send is in flight.
        cancelRequest();
        // mCodeType, mWarnKey and mVoiceType are read from fields at this moment, so they must be
        // set before the call.
        requestTask = PassportRequests.requestPhoneCode(phone, mCodeType, vcode, vCodeKey, mWarnKey, mVoiceType, sliderToken,res,new RequestCallback<VerifyMsgBean>() {

            @Override
            public void onError(Exception exception) {
                LOGGER.log("Request Code failed", exception);
                // A network failure yields (false, null); dispatcherResult then falls back to the
                // -107 error text and code -1.
                Pair<Boolean, VerifyMsgBean> result = new Pair<Boolean, VerifyMsgBean>(false, null);
                callActionWith(ACTION_KEY_SMS_CODE_SENT, result);

                dispatcherResult(result);
            }

            @Override
            public void onSuccess(VerifyMsgBean data) {
                // Success is decided by checkCode from the server code, not by the transport
                // succeeding.
                Pair<Boolean, VerifyMsgBean> result = checkCode(data);
                LOGGER.log("Request Code completed:" + result.first + "|" + result.second.getCode() + "|" + result.second.getMsg());
                callActionWith(ACTION_KEY_SMS_CODE_SENT, result);

                dispatcherResult(result);
            }
        }).exec();

    }


    /**
     * Stops any pending send after the base exit, then clears the jump exception held on the
     * shared UserCenter.
     */
    @Override
    public void onExit() {
        super.onExit();
        cancelRequest();
        UserCenter.getUserInstance().setJumpToOtherException(null);
    }

    private void cancelRequest() {
        if (requestTask != null) {
            requestTask.cancel();
            requestTask = null;
        }
    }

    /**
     * After the base check, only code 0 gives true. For example, code 513 maps to (false, data)
     * with no further action, and code 0 maps to (true, data). Any code outside the listed cases
     * also returns false, and when the bean asks for a web jump it starts a request with operate
     * 22 carrying the bean's URL and title.
     */
    public Pair<Boolean, VerifyMsgBean> checkCode(VerifyMsgBean data) {
        super.checkCode(data);
        int errorcode = data.getCode();
        boolean isOK = false;
        switch (errorcode) {
            case -1:
            case -2:
            case 513:
            case 531:
                break;
            case 1:
            case 5:
            case 6:
            case 7:
            case 8:
            case 545:
            case 546:
            case 547:
            case 548:
            case 549:
            case 550:
            case 514:
                break;
            case 0:// 验证码下发成功
                isOK = true;
                break;
            default:
                if (data.isJumpToWebByCode()) {
                    Request.Builder builder = new Request.Builder();
                    builder.setOperate(22).setJumpLoginUrl(data.getUrl()).setJumpLoginTitle(data.getTitle());
                    LoginReporter.startRequest(getActivity(), builder.create());
                }
                break;

        }

        return mapResponse(isOK, data);
    }

    /**
     * Reports both the result and the token. On failure the token is sent as an empty string, and
     * a null bean is replaced by the -107 message and code -1.
     */
    private void dispatcherResult(Pair<Boolean, VerifyMsgBean> result) {
        if (result.first && result.second != null) {
            LoginReporter.reportPhoneCodeResult(true, result.second.getMsg(), result.second);
            LoginReporter.reportPhoneCodeToken(true, result.second.getMsg(), result.second.getCode(), result.second.getTokenCode());
        } else {
            LoginReporter.reportPhoneCodeResult(false, result.second != null ? result.second.getMsg() : ErrorCode.getErrorMsg(-107), result.second);
            LoginReporter.reportPhoneCodeToken(false, result.second != null ? result.second.getMsg() : ErrorCode.getErrorMsg(-107),
                    result.second != null ? result.second.getCode() : -1, "");
        }

    }

    private Pair<Boolean, VerifyMsgBean> mapResponse(boolean isSuccess, VerifyMsgBean data) {
        return new Pair<Boolean, VerifyMsgBean>(isSuccess, data);
    }
}
