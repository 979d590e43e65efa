/*
 * Supplies the initial parameter string an RN page reads from its container.
 */
package com.valmevio.collegernimpl.lib.interfaces;

/**
 * 提供rn调用容器的初始值
 **/
public interface IRNInitParams {


    String obtainParams();
}
