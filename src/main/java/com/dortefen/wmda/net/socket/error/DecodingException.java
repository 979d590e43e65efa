package com.dortefen.wmda.net.socket.error;

/**
 * 收到的数据无法解码；code 为关闭码（如 1007：数据与消息类型不符）
 */
public class DecodingException extends Exception {

    private final int code;

    public DecodingException(int code, Throwable cause) {
        super(cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
