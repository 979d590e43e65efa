/*
 * Receives a single end signal when a flip out finishes.
 */
package com.dortefen.loginsdk.login.animation;

public interface FlipEndCallback {

    void onEnd();

}
