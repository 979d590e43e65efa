/*
 * Mutable pair of an error code and its message text.
 */
package com.zenvelor.core.struct;

/**
 * 错误码与错误信息，经Handler发往主线程的监听器。
 */
public class ErrorStruct {
    public int code;
    public String msg;
}
