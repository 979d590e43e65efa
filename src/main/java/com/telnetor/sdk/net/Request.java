/*
 * Wraps an OkHttp request built from a Builder. The constructor sets the tag, appends query
 * parameters to the URL, copies headers and sets the method and body through BuilderTools. It
 * keeps the id and the base URL so callers can read them back. The Builder starts with GET and no
 * body type.
 */
package com.telnetor.sdk.net;

/**
 * Request请求
 */
public class Request {

    private String mUrl;
    private String mId;
    private okhttp3.Request mRequest;

    public Request(Builder builder) {
        okhttp3.Request.Builder okBuilder = new okhttp3.Request.Builder();
        mId = builder.mID;
        mUrl = builder.mUrl;

        okBuilder.tag(builder.mTag);
        okBuilder.url(BuilderTools.buildUrl(builder.mUrl, builder.mUrlParams));
        BuilderTools.buildHeader(okBuilder, builder.mHeaders);

        // The method and body type must be set together: OkHttp throws if a body is supplied with
        // GET, or if none is supplied with a method such as POST.
        okBuilder.method(builder.mMethod, BuilderTools.buildBody(builder.mBodyType, builder.mBodyParams));
        mRequest = okBuilder.build();
    }

    public okhttp3.Request getCall() {
        return mRequest;
    }

    /**
     * Returns the tag set from the builder, read back from the OkHttp request.
     */
    public Object getTag() {
        return mRequest.tag();
    }

    public String getId() {
        return mId;
    }

    /**
     * Returns the base URL passed to the builder, without the query string.
     */
    public String getUrl() {
        return mUrl;
    }

    public static class Builder {
        private String mID;

        private String mUrl;
        private ParamsArrayList mUrlParams;

        private ParamsArrayList mHeaders;
        private ParamsArrayList mBodyParams;

        private boolean isSupportCache;
        private int mCacheTime;
        private String mMethod;
        private Object mTag;
        private int mBodyType;

        public Builder() {
            mMethod = "GET";
            isSupportCache = false;
            mCacheTime = 3600;
        }

        public Builder id(String id) {
            mID = id;
            return this;
        }

        public Builder tag(Object tag) {
            mTag = tag;
            return this;
        }

        public Builder url(String uriPath, ParamsArrayList urlParams) {
            mUrl = uriPath;
            mUrlParams = urlParams;
            return this;
        }

        public Builder method(String method) {
            mMethod = method;
            return this;
        }

        public Builder header(ParamsArrayList headers) {
            mHeaders = headers;
            return this;
        }

        /**
         * Body type 1 means multipart, 2 means form-encoded, and any other value means no body
         * (see BuilderTools.buildBody).
         */
        public Builder body(int bodyType, ParamsArrayList bodyParmas) {
            mBodyType = bodyType;
            mBodyParams = bodyParmas;
            return this;
        }

        public Builder cache(boolean isSupport, int cacheTime) {
            isSupportCache = isSupport;
            mCacheTime = cacheTime;
            return this;
        }

        public Request build() {
            return new Request(this);
        }
    }
}
