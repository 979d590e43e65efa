/*
 * Pair of flags fixed at construction that choose how an error is handled: whether to use the
 * original exception handler, and whether to force quitting.
 */
package com.valmevio.collegernimpl.lib.model;

public class ErrorHandlerBean {
    private boolean useOriginalExceptionHandler;
    private boolean forceToQuit;

    public ErrorHandlerBean(boolean useOriginalExceptionHandler, boolean forceToQuit) {
        this.useOriginalExceptionHandler = useOriginalExceptionHandler;
        this.forceToQuit = forceToQuit;
    }

    public boolean isUseOriginalExceptionHandler() {
        return useOriginalExceptionHandler;
    }

    public boolean isForceToQuit() {
        return forceToQuit;
    }
}
