package com.dortefen.wmda.net.http;

/**
 * 可写的头字段与消息体
 */
public interface MutableHeaderData extends HeaderData {

    void setBody(byte[] body);

    void putHeader(String headerName, String headerValue);
}
