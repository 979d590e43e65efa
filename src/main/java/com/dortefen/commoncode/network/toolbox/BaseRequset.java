/*
 * Base request that turns a raw network response into a typed result and carries the request's
 * headers, form parameters and optional upload body. The constructor appends the parameters to the
 * URL for method 0 and creates a ResponseSizeChecker for the original url and params.
 * parseNetworkResponse then unpacks the body with that checker, rejects it when the limit was
 * exceeded, decodes it as text, hands it to the subclass's parseBody and stores the cookies from
 * Set-Cookie. The upload methods build bodyEntity, either one raw file or multipart parts, which
 * getBodyContentType and getBodyEntity expose.
 */
package com.dortefen.commoncode.network.toolbox;

import android.text.TextUtils;

import com.dortefen.commoncode.network.AuthFailureError;
import com.dortefen.commoncode.network.Listener;
import com.dortefen.commoncode.network.NetworkResponse;
import com.dortefen.commoncode.network.Request;
import com.dortefen.commoncode.network.Response;
import com.dortefen.commoncode.network.VolleyError;
import com.dortefen.commoncode.network.VolleyLog;
import com.dortefen.commoncode.network.monitor.ResponseSizeChecker;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * 请求封装基类
 * 
 * @param <T>
 */
public abstract class BaseRequset<T> extends Request<T> {
    /**
     * Kept unchanged even when the constructor has also copied the parameters into the URL.
     */
    private final Map<String, String> params;
    /**
     * Returned as is by getHeaders, so headers added later through addHeader or addHeaders are
     * seen by whoever reads it.
     */
    private Map<String, String> headers;
    /**
     * Set by parseCookies; null until a response is parsed, or when the last one had no
     * Set-Cookie.
     */
    private List<Cookie> cookies;
    private ResponseSizeChecker sizeChecker;

    public BaseRequset(int method, String url, Map<String, String> params,
            Listener<T> listener) {
        // GET(0) 请求把参数拼到 url 上
        super(method, method == 0 ? VolleyUtils.newUrl(url, params) : url, listener);
        this.params = params;
        this.headers = new HashMap<>();
        // The checker is keyed on the url as passed in, before any parameters were appended.
        this.sizeChecker = new ResponseSizeChecker(url, params);
    }

    @Override
    public Response<T> parseNetworkResponse(NetworkResponse response) {
        T body;
        try {
            // The checker is handed to the unpacking step and asked right after whether the limit
            // was exceeded; if so the content is never decoded or parsed and an error carrying the
            // checker's throwable is returned.
            byte[] temp = VolleyUtils.getUngzippedContent(response.data, response.headers, sizeChecker);
            if (sizeChecker.isOutOfLimit()) {
                sizeChecker.report();
            	return Response.error(new VolleyError(sizeChecker.throwable()));
            }
            // dump is given the unpacked length only for bodies that passed the limit check.
            sizeChecker.dump(temp.length);
            // Without a charset in the headers the bytes are decoded as UTF-8.
            String parsed = new String(temp, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            VolleyLog.ii("BaseRequset|return string=" + parsed);
            body = parseBody(parsed);
            // Cookies are parsed only after parseBody succeeds, so a parse failure leaves the
            // cookies from any earlier response in place.
            parseCookies(response.headers);
        } catch (VolleyError e) {
        	VolleyLog.ee("BaseRequest parse", e);
            return Response.error(e);
        } catch (Exception e) {
        	VolleyLog.ee("BaseRequest parse", e);
        	return Response.error(new VolleyError(e));
        } catch (OutOfMemoryError e) {
        	// An OutOfMemoryError is caught too, reported through the checker and returned as an
        	// error instead of propagating.
        	sizeChecker.report(e);
        	return Response.error(new VolleyError(e));
		}
        // No cache entry is attached to the success result.
        return Response.success(body, null);
    }

    /**
     * 解析http获取结果body
     * 
     * @param content
     * @return
     * @throws Exception
     */
    protected abstract T parseBody(String content) throws Exception;

    @Override
    protected void deliverResponse(T response) {
        // A request built without a listener drops the result without notice.
        if (getListener() != null) {
            getListener().onResponse(response);
        }
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return VolleyUtils.stripNulls(params);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        return super.getBody();
    }

    @Override
    public String getBodyContentType() {
    	// A multipart entity's content type carries its boundary, so it has to come from the
    	// entity itself; without an entity the body is form encoded.
    	if(bodyEntity != null){
    		return bodyEntity.getContentType().getValue();
    	}else{
    		return "application/x-www-form-urlencoded";
    	}
    }
    
    /**
     * 上传文件、多表单参数时使用
     */
    private HttpEntity bodyEntity;
    
    @Override
    public HttpEntity getBodyEntity() throws AuthFailureError {
    	return this.bodyEntity;
    }
    
    public List<Cookie> getCooKie(){
    	return this.cookies;
    }

    protected List<Cookie> parseCookies(Map<String, String> headers){
        // The map built by BasicNetwork.parseHeaders matches this key in any casing; several
        // cookies arrive joined by '>' (see mergeCookies there), hence the split.
        String cookieStr = headers.get("Set-Cookie");
        List<Cookie> cookieList = null;
        if (cookieStr != null) {
            String[] cookies = cookieStr.split(">");
            cookieList = new ArrayList<>();
            Matcher m = null;
            for (String cookie : cookies) {
                // Each piece contributes only its first name=value pair, quotes stripped,
                // attributes dropped.
                Pattern pattern = Pattern.compile("([^=]+)=\"?([^\\;\"]*)\"?;?\\s?");
                m = pattern.matcher(cookie);
                if (m.find()) {
                    String key = m.group(1);
                    String value = m.group(2);
                    cookieList.add(new BasicClientCookie(key, value));
                }
            }
        }
        // Replaced on every call, so a response without Set-Cookie leaves null here.
        this.cookies = cookieList;
        return cookieList;
    }

    public void addHeaders(Map<String, String> headers) {
    	// Values replace earlier ones under the same key.
    	this.headers.putAll(headers);
    }

    public void addHeader(String key, String value) {
    	this.headers.put(key, value);
    }
    
    enum UploadFileType{
    	NONE, RAW, MULTIPART
    }
    
    /**
     * Records which body kind came first; raw and multipart exclude each other, while NONE allows
     * either.
     */
    private UploadFileType uploadType = UploadFileType.NONE;
    
    public void addRawFile(File file){

        // Only method codes 1, 2 and 7, which the message names post, put and patch, may carry a
        // file body.
        if(getMethod() != 1 && getMethod() != 2 && getMethod() != 7){
            throw new IllegalArgumentException("method should be any of post, put and patch");
        }
        if(uploadType == UploadFileType.MULTIPART ){
            throw new IllegalArgumentException("you have already add multipart file");
        }
        uploadType = UploadFileType.RAW;
    	// A second call replaces the earlier raw file, since bodyEntity is simply reassigned.
    	bodyEntity = new FileEntity(file, "application/octet-stream");
    }

    public void addMultiPartFile(String paramName, String fileName, File file, String mineType){

        if(getMethod() != 1 && getMethod() != 2 && getMethod() != 7){
            throw new IllegalArgumentException("method should be any of post, put and patch");
        }
        if(uploadType == UploadFileType.RAW ){
            throw new IllegalArgumentException("you have already add raw file");
        }

        uploadType = UploadFileType.MULTIPART;
        // The multipart entity is created once and shared by later file and parameter parts, which
        // accumulate in call order.
        if(bodyEntity == null){
        	bodyEntity = new MultipartEntity();	
        }
        
        // A null or empty type falls back to a generic binary type.
        if (TextUtils.isEmpty(mineType)) {
			mineType = "application/octet-stream";
		}
        
        final ContentBody contentBody = new FileBody(file, fileName, mineType, null);
    	((MultipartEntity)bodyEntity).addPart(paramName, contentBody);
    }

    public void addMultiPartParams(Map<String, String> params){
    	if(getMethod() != 1 && getMethod() != 2 && getMethod() != 7){
            throw new IllegalArgumentException("method should be any of post, put and patch");
        }
        if(uploadType == UploadFileType.RAW ){
            throw new IllegalArgumentException("you have already add raw file");
        }
        // An empty or null map returns before the type is switched, so a raw file can still be
        // added afterwards.
        if(params == null || params.isEmpty()){
        	return;
        }
        uploadType = UploadFileType.MULTIPART;
        if(bodyEntity == null){
        	bodyEntity = new MultipartEntity();
        }
        try {
			// Each non-null value becomes a UTF-8 text part; entries whose value is null are
			// skipped.
			final Charset charset = Charset.forName("utf-8");
			for (final Map.Entry<String, String> entry : params.entrySet()) {
				if (entry.getValue() == null) {
					continue;
				}
				((MultipartEntity) bodyEntity).addPart(entry.getKey(),
						new StringBody(entry.getValue(), "text/plain", charset));
			}
		} catch (final UnsupportedEncodingException e) {
		}
    }
}
