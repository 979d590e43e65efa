/*
 * Describes a page to open: its url, its title and two nullable flags, needClose defaulting to
 * true and isSingle to false. Its getters fall back to those defaults when a flag is null.
 */
package com.valmevio.weblib.bean;

public class UrlInfo {
    public String url;
    public String title;
    public Boolean needClose = true;
    public Boolean isSingle = false;

    public UrlInfo() {}

    public Boolean getNeedClose() {
        if (needClose == null) {
            return true;
        }
        return needClose;
    }

    public Boolean getSingle() {
        if (isSingle == null) {
            return false;
        }
        return isSingle;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Unboxes needClose directly, so unlike getNeedClose it needs a non-null value.
     */
    public boolean isNeedClose() {
        return needClose;
    }

    public void setNeedClose(Boolean closeOnExit) {
        this.needClose = closeOnExit;
    }

    public void setSingle(Boolean single) {
        isSingle = single;
    }

    public UrlInfo(String url) {
        this.url = url;
    }

    /**
     * Stores the flags as given, so null arguments are kept and only the getters substitute the
     * defaults.
     */
    public UrlInfo(String url, String title, Boolean closeOnExit, Boolean isSingle) {
        this.url = url;
        this.title = title;
        this.needClose = closeOnExit;
        this.isSingle = isSingle;
    }

    /**
     * Leaves isSingle at false.
     */
    public UrlInfo(String url, String title, boolean closeOnExit) {
        this.url = url;
        this.title = title;
        this.needClose = closeOnExit;
    }

    // needClose and isSingle keep their defaults with this constructor
    public UrlInfo(String url, String title) {
        this.url = url;
        this.title = title;
    }
}
