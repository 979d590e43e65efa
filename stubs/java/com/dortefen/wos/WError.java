package com.dortefen.wos;

/**
 * Stand-in for the WOS upload SDK (com.dortefen.wos, not served by any registry): the error of a
 * failed upload task, a code and a message.
 */
public class WError {
    private final int errorCode;
    private final String errorMsg;

    public WError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
