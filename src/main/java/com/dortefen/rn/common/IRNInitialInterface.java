package com.dortefen.rn.common;

/**
 * An activity that hosts an RNCommonFragment.
 */
public interface IRNInitialInterface {
    RNCommonFragment getCurrentRNFragment();

    String getProtocolContent();
}
