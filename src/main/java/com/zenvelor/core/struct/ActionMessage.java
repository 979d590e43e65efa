/*
 * Plain public fields: an action name and its extension JSON text.
 */
package com.zenvelor.core.struct;

/**
 * 上报用的动效名称与其扩展字段。
 */
public class ActionMessage {
    public String name;
    public String extend_json;
}
