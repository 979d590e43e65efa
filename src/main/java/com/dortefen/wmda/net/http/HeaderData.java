package com.dortefen.wmda.net.http;

import java.util.Iterator;

/**
 * 只读的头字段与消息体
 */
public interface HeaderData {

    Iterator<String> headerNames();

    String getHeader(String headerName);

    boolean hasHeader(String headerName);

    byte[] getBody();
}
