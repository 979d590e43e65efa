/*
 * Sends one swap-ticket request to the passport server and reports the outcome through
 * LoginReporter under result type 26. A new call first cancels the request still held in the
 * field, so only the latest request reports. A network error and a null response are both reported
 * as code -122. A server reply is reported as success or failure by its own flag, with the server
 * message when present and a stock message otherwise.
 */
package com.dortefen.loginsdk.login;

import android.text.TextUtils;

import com.dortefen.loginsdk.internal.LoginReporter;
import com.dortefen.loginsdk.log.LOGGER;
import com.dortefen.loginsdk.model.LoginSDKBeanParser;
import com.dortefen.loginsdk.model.PassportCommonBean;
import com.dortefen.loginsdk.network.PassportRequests;
import com.dortefen.loginsdk.network.RequestCallback;
import com.dortefen.loginsdk.network.WuBaRequest;
import com.dortefen.loginsdk.utils.ErrorCode;

public class SwapTicketLoader {

	private final String tag = SwapTicketLoader.class.getName();
	private WuBaRequest request;

	public void requestSwapTicket(String tpcookie, String tpValue, String openid, String token, String tokenType, String gothrough) {

		LOGGER.d(tag, "requestPartnerSwapTicket: start");
		// Cancels the earlier request before replacing it, so a stale response cannot report after
		// a newer one.
		cancelRequest();

		request = PassportRequests.swapTicket(tpcookie, tpValue, openid, token, tokenType, gothrough, new RequestCallback<PassportCommonBean>() {

			@Override
			public void onError(Exception e) {
				if (e != null) {
					LOGGER.d(tag, "doRequestWithException:" + e.getMessage());
				}
				// Builds a bean with code -122 so that listeners receive the same shape of result
				// as for a server failure.
				String errorMsg = ErrorCode.getErrorMsg(-122);
				PassportCommonBean bean = new PassportCommonBean();
				bean.setCode(-122);
				bean.setMsg(errorMsg);
				LoginReporter.notifyResult(26, false,
						errorMsg, LoginSDKBeanParser.getLoginSDKBean(bean, null));
				cancelRequest();
			}

			@Override
			public void onSuccess(PassportCommonBean bean) {
				if (bean != null) {
					String errorMsg = bean.getMsg();
					if (bean.isSucc()) {
						// For a success with an empty message, the stock message for -123 is used
						// instead.
						LoginReporter.notifyResult(26, true,
								TextUtils.isEmpty(errorMsg)? ErrorCode.getErrorMsg(-123) : errorMsg, LoginSDKBeanParser.getLoginSDKBean(bean, null));
					} else {
						LoginReporter.notifyResult(26, false,
								TextUtils.isEmpty(errorMsg)
										? ErrorCode.getErrorMsg(-122)
										: errorMsg,
								LoginSDKBeanParser.getLoginSDKBean(bean, null)
						);
					}
				} else {
					// With no bean, there is nothing to parse, so a null result object is
					// reported.
					LoginReporter.notifyResult(26, false,
							ErrorCode.getErrorMsg(-122),
							null);
				}
			}
		}).exec();
	}

	public void cancelRequest() {
		if(request != null){
			LOGGER.d(tag, "cancelLoginRequest: request is not null");
			request.cancel();
		}else{
			LOGGER.d(tag, "cancelLoginRequest: request is  null");
		}
	}

}
