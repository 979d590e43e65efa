package com.dortefen.loginsdk.network;

import okhttp3.Headers;

/**
 * What HttpRequestManager hands back: the http code (-888 for a transport failure), headers, body
 * and, on failure, the message to show.
 */
public class HttpResponse {
    public int code;
    public Headers headers;
    public String body;
    public String errorMsg;
}
