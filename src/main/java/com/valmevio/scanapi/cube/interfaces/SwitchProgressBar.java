/*
 * Declares a pair of no-argument open and close callbacks.
 */
package com.valmevio.scanapi.cube.interfaces;

public interface SwitchProgressBar {

    void open();

    void close();
}
