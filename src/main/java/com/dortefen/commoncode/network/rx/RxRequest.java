/*
 * Collects everything one deprecated request needs, built by chained setters that each return
 * this. Headers and params live in lazily created HashMaps, and file parts make the request
 * multipart. Redirect and custom-header choices are stored as marker entries in the headers map.
 * The getters hand back the stored objects themselves, with blank keys stripped from headers and
 * params.
 */
package com.dortefen.commoncode.network.rx;

import android.text.TextUtils;

import com.dortefen.commoncode.network.rx.parser.RxParser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 描述：
 * 描述一次请求的参数信息。如：参数的设定，文件的保存位置，上传或者下载监听，返回结果的解析等信息。
 *
 */
@Deprecated
public class RxRequest<T> {

    /**
     * Marker header key, set to "false" by followRedirects(false).
     */
    public static final String FOLLOW_REDIRECT_HEADER = "Custom_FollowRedirect";
    /**
     * Marker header key, set to "true" by removeCustomHeader().
     */
    public static final String REMOVE_CUSTOM_HEADER_FLAG = "REMOVE_CUNSTOM_HEADER";

    private String url;
    /**
     * Separate from url and not derived from it here; it is only filled through setEncodeUrl().
     */
    private String encodeUrl;
    private int method = 0;
    private long timeout = 0;
    private int retryTimes = 0;
    private boolean continuinglyTransferring = false;
    private Map<String, String> headers;
    private Map<String, String> params;
    private RxParser<T> parser;
    private RxCountListener countListener;
    /**
     * Public field, so it can also be set without setResponseCachePath().
     */
    public String responseCachePath;

    private File downloadFile;
    private File downloadDir;
    private List<RxFormItem> fileParts;
    private boolean multipart = false;

    private File rawFile;

    /**
     * Defaults to 3, unlike the other counters, which start at 0.
     */
    private int redirectTimes = 3;

    private Object tag;

    public RxRequest() {
    }

    @Deprecated
    public RxRequest<T> setUrl(String url) {
        this.url = url;
        return this;
    }

    @Deprecated
    public RxRequest<T> setMethod(int method) {
        this.method = method;
        return this;
    }

    @Deprecated
    public RxRequest<T> setTimeout(long timeout) {
        this.timeout = timeout;
        return this;
    }

    @Deprecated
    public RxRequest<T> setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
        return this;
    }

    /**
     * Passing true does nothing, so it does not clear a marker left by an earlier false call.
     */
    @Deprecated
    public RxRequest<T> followRedirects(boolean followRedirects) {
        if (followRedirects) {
            return this;
        }

        if (headers == null) {
            headers = new HashMap<>();
        }

        headers.put(FOLLOW_REDIRECT_HEADER, "false");
        return this;
    }

    @Deprecated
    public RxRequest<T> removeCustomHeader() {
        if (headers == null) {
            headers = new HashMap<>();
        }
        headers.put(REMOVE_CUSTOM_HEADER_FLAG, "true");

        return this;
    }

    /**
     * A repeated key replaces the earlier value, and a null or empty key is kept here but dropped
     * by getHeaders().
     */
    @Deprecated
    public RxRequest<T> addHeader(String key, String value) {
        if (headers == null) {
            headers = new HashMap<>();
        }
        headers.put(key, value);
        return this;
    }

    @Deprecated
    public RxRequest<T> addParam(String key, String value) {
        if (params == null) {
            params = new HashMap<>();
        }
        params.put(key, value);
        return this;
    }

    /**
     * Creates the params map even when the argument is null, so getParams() then returns an empty
     * map rather than null.
     */
    @Deprecated
    public RxRequest<T> addParamMap(Map<String, String> params) {
        if (this.params == null) {
            this.params = new HashMap<>();
        }

        if (params != null) {
            this.params.putAll(params);
        }
        return this;
    }

    @Deprecated
    public RxRequest<T> setParser(RxParser<T> parser) {
        this.parser = parser;
        return this;
    }

    @Deprecated
    public RxRequest<T> setRxCountListener(RxCountListener listener) {
        this.countListener = listener;
        return this;
    }

    /**
     * 设置请求响应数据缓存位置。根据不同的请求，保存方式略有不同。
     *
     * @param responseCachePath
     * @return
     */
    @Deprecated
    public RxRequest<T> setResponseCachePath(String responseCachePath) {
        this.responseCachePath = responseCachePath;
        return this;
    }

    /**
     * The path is wrapped in a File right away, so a null path fails here rather than at download
     * time.
     */
    @Deprecated
    public RxRequest<T> setDownloadFile(String filePath) {
        this.downloadFile = new File(filePath);
        return this;
    }

    @Deprecated
    public RxRequest<T> setDownloadDir(String dir) {
        this.downloadDir = new File(dir);
        return this;
    }

    /**
     * 启用断点续传功能，默认是关闭该功能的。
     *
     */
    @Deprecated
    public RxRequest<T> setContinuinglyTransferring(boolean continuinglyTransferring) {
        this.continuinglyTransferring = continuinglyTransferring;
        return this;
    }

    /**
     * 设置重定向次数默认是3。
     *
     * @param redirectTimes
     * @return
     */
    @Deprecated
    public RxRequest<T> setRedirectTimes(int redirectTimes) {
        this.redirectTimes = redirectTimes;
        return this;
    }

    /**
     * 设置是否使用multipart方式上传文件，缺省为false
     *
     * @param isMultipart
     * @return
     */
    @Deprecated
    public RxRequest<T> setIsMultipart(boolean isMultipart) {

        // Turning multipart off is refused once any file part exists; calling it with false before
        // adding files does not stick, because addFilePart sets multipart back to true.
        if (fileParts != null && (!isMultipart)) {
            throw new RuntimeException("上传文件必须为multipart方式...");
        }

        this.multipart = isMultipart;
        return this;
    }

    @Deprecated
    public RxRequest<T> addFile(String name, String fileName, File file, String contentType) {
        addFilePart(new RxFormItem(name, fileName, file, contentType));
        return this;
    }

    @Deprecated
    public RxRequest<T> addFile(String name, File file, String contentType) {
        addFilePart(new RxFormItem(name, file, contentType));
        return this;
    }

    @Deprecated
    public RxRequest<T> addFile(String name, File file) {
        addFilePart(new RxFormItem(name, file));
        return this;
    }

    /**
     * A raw file is kept apart from fileParts and does not turn on multipart.
     */
    @Deprecated
    public RxRequest<T> addRawFile(File file) {
        this.rawFile = file;
        return this;
    }

    @Deprecated
    public RxRequest<T> addBytes(String name, String fileName, byte[] data, String contentType) {
        addFilePart(new RxFormItem(name, fileName, data, contentType));
        return this;
    }

    @Deprecated
    public RxRequest<T> addBytes(String name, String fileName, byte[] data) {
        addFilePart(new RxFormItem(name, fileName, data));
        return this;
    }

    /**
     * Every addFile and addBytes overload ends here, which is what forces multipart on.
     */
    private void addFilePart(RxFormItem formItem) {
        if (fileParts == null) {
            fileParts = new ArrayList<>();
        }
        this.fileParts.add(formItem);
        this.multipart = true;
    }

    public int getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public long getTimeout() {
        return timeout;
    }

    public int getRetryTimes() {
        return retryTimes;
    }


    /**
     * Strips blank keys from the stored map in place and returns that same map, which may be null.
     */
    public Map<String, String> getHeaders() {
        return removeEmptyKeys(headers);
    }

    public Map<String, String> getParams() {
        return removeEmptyKeys(params);
    }

    public RxParser<T> getParser() {
        return parser;
    }


    public RxCountListener getCountListener() {
        return countListener;
    }

    public String getResponseCachePath() {
        return responseCachePath;
    }

    public boolean isMultipart() {
        return multipart;
    }

    public List<RxFormItem> getFileParts() {
        return fileParts;
    }

    public int getRedirectTimes() {
        return redirectTimes;
    }

    public File getDownloadFile() {
        return downloadFile;
    }

    public File getDownloadDir() {
        return downloadDir;
    }

    public boolean isContinuinglyTransferring() {
        return continuinglyTransferring;
    }

    public File getRawFile() {
        return rawFile;
    }

    /**
     * RxRequest 中传入任意的数据
     *
     * @return Object tag
     */
    public Object getTag() {
        return tag;
    }

    /**
     * RxRequest 中传入任意的数据
     *
     * @param tag
     */
    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * 删除HashMap key为空
     *
     * @param hashMap HashMap
     * @return HashMap
     */
    private Map<String, String> removeEmptyKeys(Map<String, String> hashMap) {
        // Null or empty maps are returned as they are; otherwise entries with a null or empty key
        // are removed through the iterator, which avoids a ConcurrentModificationException.
        if (hashMap == null || hashMap.isEmpty()) {
            return hashMap;
        }

        for (Iterator<Map.Entry<String, String>> it = hashMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> item = it.next();
            if (TextUtils.isEmpty(item.getKey())) {
                it.remove();
            }
        }

        return hashMap;
    }

    public String getEncodeUrl() {
        return encodeUrl;
    }

    public void setEncodeUrl(String encodeUrl) {
        this.encodeUrl = encodeUrl;
    }
}
