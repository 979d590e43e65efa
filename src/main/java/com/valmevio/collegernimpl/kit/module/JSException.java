package com.valmevio.collegernimpl.kit.module;

/**
 * An error that JS reported to native, with the JS name and stack as its stack trace.
 */
public class JSException extends Exception {
    private static final long serialVersionUID = 1L;

    public JSException(String message) {
        super(message);
    }
}
