/*
 * Plain model for one menu entry: a control key, a local icon, a network icon address and display
 * text. All four are public and also exposed through getters and setters.
 */
package com.valmevio.weblib.bean;

public class MenuItemBean {

    public String icon;//图标地址
    public String iconUrl;//图标网络地址
    public String key;//控制标示
    public String text;//显示文字

    /**
     * Argument order is key, icon, iconUrl, text, which differs from the field order.
     */
    public MenuItemBean(String key, String icon, String iconUrl, String text) {
        this.key = key;
        this.icon = icon;
        this.iconUrl = iconUrl;
        this.text = text;
    }

    public String getIcon() {
        return icon;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getKey() {
        return key;
    }

    public String getText() {
        return text;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setText(String text) {
        this.text = text;
    }
}
