package com.valmevio.jslibrary;

/**
* @Description: Java 调用 JS
*/
 public interface JSCallBack {
    void jsCallback(String resultData);
}
