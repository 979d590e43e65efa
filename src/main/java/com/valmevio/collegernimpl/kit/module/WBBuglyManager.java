/*
 * Turns an error map sent from JavaScript into a JSException. Every key/value pair is joined into
 * one text. The message, name and stack fields supply the exception's message and the two entries
 * of a synthetic stack trace.
 */
package com.valmevio.collegernimpl.kit.module;

import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.dortefen.rn.base.ReactApplicationContextWrapper;
import com.dortefen.rn.base.WubaReactContextBaseJavaModule;

/**
 * Function: buglyManager
 */
public class WBBuglyManager extends WubaReactContextBaseJavaModule {

    public WBBuglyManager(ReactApplicationContextWrapper reactContext) {
        super(reactContext);
    }
    /**
     * JS代码异常上报
     */
    @ReactMethod
    public void WBJSErrorReport(ReadableMap map){
        ReadableMapKeySetIterator iterator = map.keySetIterator();
        StringBuilder fullMsg = new StringBuilder();
        // If a read from the map throws, every field not yet read keeps its default, and fullMsg
        // keeps the lines appended before the failure.
        String msg = "JSError: can't get message";
        String name = "JSError: can't get name";
        String id = "JSError: can't get name";
        try {
            while (iterator.hasNextKey()){
                String key = iterator.nextKey();
                // Each entry becomes one "key: value" line ending in CRLF, e.g. key message with
                // value "x is undefined" gives "message: x is undefined\r\n".
                fullMsg.append(key).append(": ").append(map.getString(key)).append("\r\n");
            }
            msg = map.getString("message");
            name = map.getString("name");
            id = map.getString("stack");
        }catch (Exception e){
            e.printStackTrace();
        }
        // The message comes from the "message" field, or stays the default when reading failed.
        JSException e = new JSException(msg);
        //设置栈信息：第一条为JS出错的name和stack，第二条为全部上报字段
        StackTraceElement[] elements = {new StackTraceElement(name, id, "JSError.js", 1),
                new StackTraceElement("JSError", fullMsg.toString(), "JSError.js", 2)};
        // StackTraceElement prints as class.method(file:line), so the JS name and stack text show
        // up as a frame like name.stack(JSError.js:1) wherever the trace is written.
        e.setStackTrace(elements);
    }

}
