/*
 * JSON parser whose parse ignores its input and always returns null.
 */
package com.dortefen.commoncode.network.toolbox;

import org.json.JSONException;

public class DefultJsonParser<T> implements IAbsJsonParser {

    @Override
    public T parse(String content) throws JSONException {
        return null;
    }

}
