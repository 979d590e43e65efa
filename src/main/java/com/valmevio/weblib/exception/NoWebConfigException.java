/*
 * Unchecked exception for a missing web config; the message lives in its own field.
 */
package com.valmevio.weblib.exception;

/**
 * 没有config
 */
public class NoWebConfigException extends RuntimeException {

    public String message;

    public NoWebConfigException(String msg) {
        super();
        message = msg;
    }

    /**
     * Overridden because both constructors call super() without a message.
     */
    @Override
    public String getMessage() {
        return message;
    }

    public NoWebConfigException() {
        super();
        message = "weConfig is NULL !!,You should pass weblib a config such as DefaultConfig or SimpleConfig or their subclass";
    }
}
