// Stand-in for the verification code SDK (com.dortefen.xxzl.vcode), which no registry serves:
// only the members the chat kit calls.
package com.dortefen.xxzl.vcode;

/**
 * Result of the verification code dialog: code 1 with the typed value in msg, -1 when cancelled,
 * -2 when the dialog could not be shown.
 */
public interface CaptchaListener {
    void onFinish(int code, String ext, String msg);
}
