/*
 * Holds the colour, bold flag and link for one span of text; the constructor stores the three
 * values as given, with no checks.
 */
package com.common.gmacs.msg.format;

/**
 * 提示类消息中一段文字的格式（作为 span 挂在文字上）：颜色（不带 # 的十六进制）、加粗与链接。
 */
public class Format {

    public String color;
    public boolean isBold;
    public String url;

    public Format(String color, boolean isBold, String url) {
        this.color = color;
        this.isBold = isBold;
        this.url = url;
    }
}
