/*
 * IOException subtype signalling a connection failure, optionally carrying a message.
 */
package com.dortefen.commoncode.network.toolbox;

import java.io.IOException;

/**
 * 连接异常。<br/>
 * 
 */
public class ConnectException extends IOException {
    public ConnectException() {
    }
    public ConnectException(String msg) {
        super(msg);
    }
}
