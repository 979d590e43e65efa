/*
 * Receives the start and end of the forward and backward halves of a flip.
 */
package com.dortefen.loginsdk.login.animation;

public interface FlipCallback {

    void onForwardEnd();

    void onForwardStart();

    void onBackwardEnd();

    void onBackwardStart();

}
