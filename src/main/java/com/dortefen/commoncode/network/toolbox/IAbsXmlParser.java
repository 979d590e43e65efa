package com.dortefen.commoncode.network.toolbox;

import org.xmlpull.v1.XmlPullParser;

/**
 * Turns an XML response, given as a pull parser set on it, into its bean.
 */
public interface IAbsXmlParser<T> {
    T parse(XmlPullParser pullParser) throws Exception;
}
