package com.dortefen.commoncode.network;

/**
 * No connection could be made: the device is offline or the server did not answer.
 */
@SuppressWarnings("serial")
public class NoConnectionError extends NetworkError {
    public NoConnectionError() {
    }

    public NoConnectionError(Throwable reason) {
        super(reason);
    }
}
