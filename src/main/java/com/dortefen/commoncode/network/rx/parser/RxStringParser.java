/*
 * Returns the decoded response text unchanged as the body, without JSON parsing.
 */
package com.dortefen.commoncode.network.rx.parser;

import org.json.JSONException;

public class RxStringParser extends RxJsonStringParser<String> {
    @Override
    public String parse(String jsonString) throws JSONException {
        return jsonString;
    }
}
