package com.dortefen.commoncode.network.toolbox;

import org.json.JSONException;

/**
 * Turns a response text into its bean.
 */
public interface IAbsJsonParser<T> {
    T parse(String content) throws JSONException;
}
