package com.dortefen.commoncode.network.toolbox;

import com.dortefen.commoncode.network.Request;
import com.dortefen.commoncode.network.RequestQueue;

/**
 * @desc 请求TAG辅助类
 */
public class RequestTagUtils {
	/**
	 * 根据传入的对象生成RequestTag
	 * @param obj
	 * @return
	 */
	public static String getRequestTag(Object obj){
		// The tag is the object's toString(), so objects with equal strings share a tag. A null
		// object gives a null tag.
		return obj == null ? null : obj.toString();
	}
	
	/**
	 * 提交请求 
	 * @param requestQueue
	 * @param tagObj
	 */
	public static void doRequest(Request request, RequestQueue requestQueue, Object tagObj){
		// Does nothing when either the request or the queue is null.
		if (request != null && requestQueue != null) {
			request.setTag(getRequestTag(tagObj));
			requestQueue.add(request);
		}
	}
	
	/**
	 * 根据对象取消请求  此处的对象为自己定义的对象
	 * @param requestQueue
	 * @param obj
	 */
	public static void cancelAll(RequestQueue requestQueue, Object obj){
		if (null != requestQueue) {
			// Cancels by the same derived tag, so pass the same object, or one with the same
			// toString(), that was used in doRequest.
			requestQueue.cancelAll(getRequestTag(obj));
		}
	}
}
