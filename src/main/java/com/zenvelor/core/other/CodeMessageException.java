/*
 * A checked exception that carries an int code beside its message; the code is fixed at
 * construction and read through getCode.
 */
package com.zenvelor.core.other;

/**
 * 带错误码的异常，错误码随异常一起交给监听器。
 */
public class CodeMessageException extends Exception {

    private static final long serialVersionUID = 4431259027745634451L;

    private final int code;

    public CodeMessageException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
