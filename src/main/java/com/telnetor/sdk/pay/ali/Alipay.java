/*
 * Runs an Alipay payment on a background thread and reports the outcome to a Pay58ResultCallback.
 * A PayThread calls PayTask and posts the raw result string to MyHandler. MyHandler hands it to
 * checkPayStatus, which fills a ResultModel and invokes the listener. At most one PayThread runs
 * at a time, and setPayResultListener must be called before a result arrives.
 */
package com.telnetor.sdk.pay.ali;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.telnetor.sdk.base.api.Pay58ResultCallback;
import com.telnetor.sdk.base.model.ResultModel;
import com.telnetor.sdk.base.utils.MessageUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class Alipay {

	private Activity mActivity;
	private Pay58ResultCallback listener = null;
	/**
	 * Created with the no-argument Handler constructor, so it binds to the Looper of the thread
	 * that constructs Alipay. That thread needs a Looper, and checkPayStatus and the callback run
	 * on it.
	 */
	private Handler mHandler = new MyHandler(this);

	private static final int RQF_PAY = 1;
	private PayThread pay;
	/**
	 * Passed to MessageUtil to pick the success or failure text.
	 */
	private int mTag;

	public Alipay(Activity activity, int tag){
		mTag = tag;
		mActivity = activity;
	}

	/**
	 * Builds the quoted order string with getOrderInfo, then starts a thread the same way as the
	 * String overload.
	 */
	public void alipay(AlipaySignModel orderInfo){
		String orderStr = getOrderInfo(orderInfo);
		try{
			// 启动线程,进行支付
			if (pay != null)	{
				// While a previous payment thread is still running, the new request is ignored
				// rather than queued.
				if (!pay.isAlive()) {
					pay = null;
					pay = new PayThread(orderStr);
					pay.start();
				}
			} else {
				pay = new PayThread(orderStr);
				pay.start();
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * 跳转支付宝
	 */
	public void alipay(String orderInfo){
		try{
			// 启动线程,进行支付
			if (pay != null)	{
				if (!pay.isAlive()) {
					pay = null;
					pay = new PayThread(orderInfo);
					pay.start();
				}
			} else {
				pay = new PayThread(orderInfo);
				pay.start();
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * True only while a payment thread has been started and has not finished.
	 */
	public boolean isAlive(){
		return pay != null && pay.isAlive();
	}

	/**
	 * 向支付宝支付接口发送请求
	 */
	private class PayThread extends Thread{

		/**
		 * Counts retries for this thread only; it is reset before every post.
		 */
		private int retryCount = 0;
		private String orderInfo = null;

		PayThread(String _orderInfo){
			orderInfo = _orderInfo;
		}
		@Override
		public void run(){

			// PayTask.pay blocks until the Alipay flow returns, which is why it runs off the
			// calling thread.
			PayTask alipay = new PayTask(mActivity);
			String strResult = alipay.pay(orderInfo, true);
			if(TextUtils.isEmpty(strResult)){
				// On an empty result, run is re-entered on the same thread after 50 ms. Starting
				// from 0, the counter goes 1, 2, 3, so pay is tried at most four times before the
				// empty result is posted. If the sleep throws, null is posted instead.
				if(retryCount < 3){
					try{
						retryCount++;
						Thread.sleep(50);
						this.run();
						return;
					} catch(Exception e){
						retryCount = 0;
						Message msg = new Message();
						msg.what = RQF_PAY;
						msg.obj = null;
						mHandler.sendMessage(msg);
						return;
					}
				}
			}
			retryCount = 0;
			Message msg = new Message();
			msg.what = RQF_PAY;
			msg.obj = strResult;
			mHandler.sendMessage(msg);
		}
	}

	public void setPayResultListener(Pay58ResultCallback callback){
		listener = callback;
	}

	/**
	 * Static and holding only a weak reference, so queued messages do not keep the Alipay object
	 * alive; messages arriving after it is collected are dropped.
	 */
	static class MyHandler extends Handler{
		private WeakReference<Alipay> alipayRef;
		MyHandler(Alipay alipay){
			alipayRef = new WeakReference<Alipay>(alipay);
		}
		@Override
		public void handleMessage(Message msg)
		{
			if(alipayRef == null) return;
			Alipay alipay = alipayRef.get();
			if(alipay == null) return;
			// May be null or empty; checkPayStatus treats both as failure.
			String strRet = (String) msg.obj;
			switch (msg.what)
			{
			case RQF_PAY:
				alipay.checkPayStatus(strRet);
				break;
			}
		}
	}

	/**
	 * Sets result to 0 for success, -2 for cancel and -1 otherwise. It also sets originalCode and
	 * originalMsg from AliResultUnit and then calls the listener.
	 */
	private void checkPayStatus(String strRet){
		ResultModel payStatus = new ResultModel();
		if(TextUtils.isEmpty(strRet)){
			payStatus.result = -1;
			payStatus.message = MessageUtil.failMessage(mTag);
		} else {
			try{
				HashMap<String, String> data = AliResultUnit.dealResult(strRet);
				if(data != null){
					try{
						// When no known code matched, the map has no "code", so parseInt throws
						// and the system-error pair is used instead.
						payStatus.originalCode = Integer.parseInt(data.get("code"));
						payStatus.originalMsg = data.get("msg");
					} catch(Exception e){
						payStatus.originalCode = AliResultUnit.CODE_SYSTEM_ERROR;
						payStatus.originalMsg = AliResultUnit.MSG_SYSTEM_ERROR;
					}
				}
				// Success is decided by searching the raw string for "9000", independently of the
				// code dealResult picked.
				boolean success = strRet.contains("9000") ? true : false;
				boolean ret = strRet.contains("success=\"true\"") ? true : false;
				if(success){
					payStatus.result = 0;
					payStatus.message = MessageUtil.successMessage(mTag);
				} else {
					if(strRet.contains("6001")){
						payStatus.result = -2;
						payStatus.message = "已取消支付";
					} else {
						payStatus.result = -1;
						payStatus.message = MessageUtil.failMessage(mTag);
					}
				}
			} catch(Exception e){
				payStatus.result = -1;
				payStatus.message = MessageUtil.failMessage(mTag);
			}
		}
		// Throws NullPointerException if no listener was set.
		listener.pay58ResultCallback(payStatus);
	}


	/**
	 * Joins the fields as key="value" pairs separated by &, in a fixed key order. Values are
	 * inserted as-is, so a null field appears as the text null.
	 */
	public String getOrderInfo(AlipaySignModel orderInfo) {
		return "_input_charset=\"" + orderInfo._input_charset + "\"&body=\""
				+ orderInfo.body + "\"&it_b_pay=\"" + orderInfo.it_b_pay + 
				"\"&notify_url=\"" + orderInfo.notify_url + "\"&out_trade_no=\"" + orderInfo.out_trade_no + 
				"\"&partner=\"" + orderInfo.partner + "\"&payment_type=\"" + orderInfo.payment_type + 
				"\"&seller_id=\"" + orderInfo.seller_id + "\"&service=\"" + orderInfo.service + 
				"\"&subject=\"" + orderInfo.subject + "\"&total_fee=\"" + orderInfo.total_fee + 
				"\"&sign=\"" + orderInfo.sign + "\"&sign_type=\"" + orderInfo.sign_type + 
				"\""; 
	}

}
