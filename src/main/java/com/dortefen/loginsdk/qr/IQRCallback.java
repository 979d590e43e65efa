package com.dortefen.loginsdk.qr;

/**
 * End of a scanned QR login: code 0 confirmed, else the failure.
 */
public interface IQRCallback {
    void onQRProcessFinished(int code, String msg);
}
