/*
 * Generic parser that turns a JSON response string into an instance of the given class with a
 * fresh Gson for each call.
 */
package com.dortefen.rn.net;

import com.google.gson.Gson;
import com.dortefen.commoncode.network.rx.parser.RxJsonStringParser;

import org.json.JSONException;

public class CommonParser<T> extends RxJsonStringParser<T> {

    Class<T> targetClass;

    public CommonParser(Class<T> targetClass) {
        this.targetClass = targetClass;
    }
@Override
    public T parse(String res) throws JSONException {
        return new Gson().fromJson(res, targetClass);
    }
}
