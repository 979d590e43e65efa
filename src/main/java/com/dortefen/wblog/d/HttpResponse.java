package com.dortefen.wblog.d;

/**
 * Status code and body (or error message) of one HttpManager request.
 */
public class HttpResponse {
    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
