/*
 * Feeds the response stream to an XmlPullParser and leaves building the result to a subclass.
 * While the parser reads, each byte is also copied into a temp file beside the request's response
 * cache path. The temp file is moved to the cache path only after parse and setCookies both
 * return. A single factory, created when the class loads, serves all instances.
 */
package com.dortefen.commoncode.network.rx.parser;

import com.dortefen.commoncode.network.rx.RxRequest;
import com.dortefen.commoncode.network.rx.RxResponse;
import com.dortefen.commoncode.network.rx.utils.RxCacheFileInputStream;
import com.dortefen.commoncode.network.rx.utils.RxIoUtils;
import com.dortefen.commoncode.network.toolbox.IAbsXmlParser;

import java.io.InputStream;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class RxXmlPullParser<T> implements RxParser<T>, IAbsXmlParser<T> {
    /**
     * XML pull parser factory
     */
    static private XmlPullParserFactory xmlPullParserFactory;

    static {
        try {
            xmlPullParserFactory = XmlPullParserFactory.newInstance();
        } catch (XmlPullParserException e) {
            // A failure here aborts class initialization, so neither this class nor any subclass
            // can be used afterwards.
            throw new IllegalStateException("Could not create a factory");
        }
    }

    private static XmlPullParser createPullParser(InputStream in) {
        try {
            XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();
            // A null encoding lets the parser detect the encoding from the document itself.
            xmlPullParser.setInput(in, null);
            return xmlPullParser;
        } catch (XmlPullParserException e) {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public final void parse(RxRequest<T> rxRequest, RxResponse<T> rxResponse) throws Throwable {
        // 读取响应流的同时缓存到文件
        RxCacheFileInputStream rxcis = new RxCacheFileInputStream(rxResponse.stream, rxRequest.getResponseCachePath());

        rxResponse.stream = RxIoUtils.getInputStream(rxcis, rxResponse.headers);

        rxResponse.body = parse(createPullParser(rxResponse.stream));
        rxResponse.body = setCookies(rxResponse.body, RxIoUtils.getCookie(rxResponse.headers)); // 设置到cookie中

        // This call is skipped if parse or setCookies throws, so a failed parse never replaces the
        // cache file.
        rxcis.makeSuccessed();
    }

    @Override
    public T setCookies(T t, List<Cookie> cookies) throws Throwable {
        return t;
    }

    @Override
    public abstract T parse(XmlPullParser pullParser) throws Exception;
}
