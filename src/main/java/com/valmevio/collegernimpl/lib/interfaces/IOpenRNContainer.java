/*
 * Opens the RN container from raw JSON or parsed jump protocol parameters, returning whether it
 * opened.
 */
package com.valmevio.collegernimpl.lib.interfaces;

import com.google.gson.JsonElement;
import com.valmevio.collegernimpl.lib.model.JumpProtocolParams;

/**
 * 打开rn容器
 **/
public interface IOpenRNContainer {

    boolean openRNContainer(JsonElement params);

    boolean openRNContainer(JumpProtocolParams jumpProtocolParams);


}
