/*
 * Mutable holder for share fields in a string-typed form: a type name, text, URL, title,
 * description, thumb, image URL, mini program id and path, plus an int platform code. Each field
 * has a plain getter and setter with no checks.
 */
package com.dortefen.collegeshareimp.lib.model;

public class ShareProviderBean {

    /**
     * Defaults: type is "url" and text and url are empty strings. The other strings stay null
     * until set.
     */
    private String type = "url";

    private String text = "";

    private String url = "";

    private String title;

    private String description;

    private String thumb;

    private String imageUrl;

    private String appId;

    private String path;

    /**
     * Defaults to 3, ShareBean.TYPE_URL, a platform code that ShareProxy.createInstance maps to
     * WeChat.
     */
    private int platForm = ShareBean.TYPE_URL;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getPlatForm() {
        return platForm;
    }

    public void setPlatForm(int platForm) {
        this.platForm = platForm;
    }
}
