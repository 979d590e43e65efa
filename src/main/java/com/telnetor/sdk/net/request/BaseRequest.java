/*
 * Base for one HTTP request that is also its own network callback. A subclass's execute calls
 * getStringResponse, getInputResponse or getReaderResponse, which build a Request through the
 * inherited builder in createTask and hand it to the RequestManager singleton with this object as
 * listener. Results come back to onSuccess or onFail and are unwrapped. They then pass through
 * onResult and reportSuccess, or through reportFail, to the IRequestCallBack given to the
 * constructor. Each instance reuses its builder and the fields saved by getStringResponse, so
 * retry can rebuild the same request.
 */
package com.telnetor.sdk.net.request;

import com.telnetor.sdk.core.base.NetConfig;
import com.telnetor.sdk.net.ClientConfig;
import com.telnetor.sdk.net.ParamsArrayList;
import com.telnetor.sdk.net.Request;
import com.telnetor.sdk.net.RequestManager;
import com.telnetor.sdk.net.RequestParams;
import com.telnetor.sdk.net.callback.IRequestCallBack;
import com.telnetor.sdk.net.error.ErrorCode;
import com.telnetor.sdk.net.okhttp.CookieUtils;
import com.telnetor.sdk.utils.Des3;
import com.telnetor.sdk.utils.LogUtils;

import java.io.InputStream;
import java.io.Reader;
import java.util.HashMap;

/**
 * 请求的基类，暂时用于参数信息的封装识别
 */

public abstract class BaseRequest extends Request.Builder implements IRequestCallBack {
    private static final String Tag = BaseRequest.class.getSimpleName();
    public static long time = 0;
    protected String mUrl;
    protected String mMethod = "POST";
    protected int mBodyType = 2;
    protected ParamsArrayList urlParams;
    protected ParamsArrayList bodyParams;
    protected ParamsArrayList mHeader;
    /**
     * Allows one extra attempt per instance; retry decrements this and returns false once it
     * reaches zero.
     */
    protected int retryTime = 1;
    protected ClientConfig config;
    protected String requestID;
    protected Object tag;
    protected IRequestCallBack mCallBack;

    public BaseRequest(IRequestCallBack callBack) {
        retryTime = 1;
        mCallBack = callBack;
    }

    /**
     * Hook where subclasses can turn decoded data into their own result before it is reported; the
     * default forwards it unchanged.
     */
    public void onResult(String requestID, Object result, HashMap extra) {
        reportSuccess(requestID, result, extra);
    }

    protected void reportSuccess(String requestID, Object result, HashMap extra) {
        if (mCallBack != null) {
            mCallBack.onSuccess(requestID, result, extra);
        }
    }

    protected void reportFail(String requestID, String errCode, String errMsg, HashMap extra) {
        if (mCallBack != null) {
            mCallBack.onFail(requestID, errCode, errMsg, extra);
        }
    }

    /**
     * 网络请求
     */
    public abstract void execute(String requestID, Object tag, ParamsArrayList urlParams, ParamsArrayList bodyParams);

    /**
     * Overloads without an explicit tag reuse requestID as the tag, and they pass null for any
     * missing parameter list.
     */
    public void execute(String requestID) {
        execute(requestID, requestID, null, null);
    }

    public void execute(String requestID, Object tag) {
        execute(requestID, tag, null, null);
    }

    public void execute(String requestID, ParamsArrayList urlParams) {
        execute(requestID, requestID, urlParams, null);
    }

    public void execute(String requestID, Object tag, ParamsArrayList urlParams) {
        execute(requestID, tag, urlParams, null);
    }

    public void execute(String requestID, ParamsArrayList urlParams, ParamsArrayList bodyParams) {
        execute(requestID, requestID, urlParams, bodyParams);
    }


    /**
     * Rebuilds from the requestID, tag and params stored by getStringResponse, so it only repeats
     * string requests; the new response again comes back to this object.
     */
    protected boolean retry() {
        if (retryTime > 0) {
            -- retryTime;
            Request mRequest = createTask(requestID, tag, urlParams, bodyParams);
            RequestManager.getInstance().executeForResponseString(mRequest, getConfig(), this);

            return true;
        }

        return false;
    }

    /**
     * Each call sets id, tag, method, URL, header and body again on this same builder before
     * build(). The URL comes from NetConfig.getUrl applied to mUrl.
     */
    protected Request createTask(String requestID, Object tag, ParamsArrayList urlParams, ParamsArrayList bodyParams) {
        Request request;

        id(requestID);
        tag(tag);
        method(mMethod);
        url(NetConfig.getUrl(mUrl), urlParams);
        header(getHeader());
        body(mBodyType, bodyParams);
        request = build();

        return request;
    }

    protected void getStringResponse(String requestID, Object tag, ParamsArrayList urlParams, ParamsArrayList bodyParams) {
        // Saved so that retry can rebuild this request later.
        this.requestID = requestID;
        this.tag = tag;
        this.urlParams = urlParams;
        this.bodyParams = bodyParams;

        Request mRequest = createTask(requestID, tag, urlParams, bodyParams);
        RequestManager.getInstance().executeForResponseString(mRequest, getConfig(), this);


        // Logs the body params as a query string after the URL; keys a=1 and b=2 log as
        // url?a=1&b=2&.
        StringBuilder p= new StringBuilder();
        StringBuilder sb = new StringBuilder();
        if (bodyParams != null) {
            for (RequestParams param : bodyParams) {
                p.append(param.mKey).append("=").append(param.mValue).append("&");
                sb.append(param.mKey).append("=").append(param.mValue).append("\n");
            }
        }

        LogUtils.i(Tag, "url:" + mRequest.getUrl() + "?" + p.toString());
    }


    protected void getInputResponse(String requestID, Object tag, ParamsArrayList urlParams, ParamsArrayList bodyParams) {
        Request request = createTask(requestID, tag, urlParams, bodyParams);
        RequestManager.getInstance().executeForResponseInputStream(request, getConfig(), this);

    }


    protected void getReaderResponse(String requestID, Object tag, ParamsArrayList urlParams, ParamsArrayList bodyParams) {
        Request request = createTask(requestID, tag, urlParams, bodyParams);
        RequestManager.getInstance().executeForResponseReader(request, getConfig(), this);
    }


    /**
     * String results pass through Des3.decode, are logged, and reach onResult with extra. Streams
     * and readers go to onResult with extra dropped. Other non-null types produce no callback.
     */
    @Override
    public void onSuccess(String requestID, Object result, HashMap extra) {
        try {
            if (result != null) {
                if (result instanceof String) {
                    String ret = (String) result;
                    String data = Des3.decode(ret);
                    LogUtils.i(Tag, "requestID:" + requestID + "; " + "result:" + data);
                    onResult(requestID, data, extra);
                } else if (result instanceof InputStream) {
                    onResult(requestID, result, null);
                } else if (result instanceof Reader) {
                    onResult(requestID, result, null);
                }
            } else {
                // A null result is reported as a failure with code "0" (EMPTY_RESULT).
                reportFail(requestID, ErrorCode.EMPTY_RESULT.getValue() + "", ErrorCode.EMPTY_RESULT.getMessage(), extra);
            }
        } catch (Exception e) {
            // Any exception in the try block is reported as code "10002" (PARSE_ERROR). That
            // includes one thrown by Des3.decode, by onResult or by the caller's onSuccess.
            LogUtils.i(Tag, "requestID:" + requestID + "; " + "error:" + e);
            reportFail(requestID, ErrorCode.PARSE_ERROR.getValue()+"", ErrorCode.PARSE_ERROR.getMessage(), extra);
        }
    }

    @Override
    public void onFail(String requestID, String errCode, String errMsg, HashMap extra) {
        reportFail(requestID, errCode, errMsg, extra);
    }

    /**
     * The header list is created once and kept. The PPU is read from CookieUtils at each build, so
     * a setPpu before a request takes effect on that request.
     */
    protected ParamsArrayList getHeader() {
        if (mHeader == null) {
            mHeader = new ParamsArrayList();
        }

        // 添加cookie
        mHeader.addString("PPU", CookieUtils.getPpu());

        return mHeader;
    }

    /**
     * Creates a ClientConfig on first use, then replaces the field with the result of
     * config.getDefault() on every call.
     */
    protected ClientConfig getConfig() {
        if (config == null) {
            config = new ClientConfig();
        }

        config = config.getDefault();

        return config;
    }



}
