package com.dortefen.loginsdk.activity;

/**
 * The web page host the bridge talks to.
 */
public interface IWebPageAction extends IPageAction {
    void setActivityTitle(String title);
}
