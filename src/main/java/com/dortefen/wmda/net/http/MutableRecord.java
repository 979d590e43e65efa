package com.dortefen.wmda.net.http;

/**
 * 带值与优先级的可写记录
 */
public interface MutableRecord extends MutableHeaderData {

    String getValue();

    void setValue(String value);

    void setPriority(short priority);
}
