/*
 * A request whose text body is parsed into T by an IAbsXmlParser, through a new XmlPullParser
 * reading the content string; the shorter constructor passes method 0.
 */
package com.dortefen.commoncode.network.toolbox;

import com.dortefen.commoncode.network.Listener;

import java.io.StringReader;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * XML请求，返回Bean<T>，由IAbsXmlParser解析。
 */
public class XmlRequest<T> extends BaseRequset<T> {
    private IAbsXmlParser parser;

    public XmlRequest(int method, String url, Map<String, String> params, IAbsXmlParser parser, Listener<T> listener) {
        super(method, url, params, listener);
        this.parser = parser;
    }

    public XmlRequest(String url, Map<String, String> params, IAbsXmlParser parser, Listener<T> listener) {
        this(0, url, params, parser, listener);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected T parseBody(String content) throws Exception {
        // A null parser gives a null result rather than an error.
        if (parser == null) {
            return null;
        }
        XmlPullParser pullParser = XmlPullParserFactory.newInstance().newPullParser();
        pullParser.setInput(new StringReader(content));
        // The parser is raw, so this cast is unchecked; a wrong type fails only where the result
        // is used.
        return (T) parser.parse(pullParser);
    }
}
