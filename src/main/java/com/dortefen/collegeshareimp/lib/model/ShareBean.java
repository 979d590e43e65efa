/*
 * Plain data holder for one share request: its kind, title, description, image URL, thumb string
 * and link, plus a mini program's original id and page path. The TYPE_* codes serve as the bean's
 * kind, and ShareProxy and WXShareInstance also compare platform codes against them. The type
 * field's TYPE_URL default is overwritten by both constructors.
 */
package com.dortefen.collegeshareimp.lib.model;

public class ShareBean {
    //分享数据类型：图片
    public static final int TYPE_IMAGE = 1;

    //分享数据类型：文本
    public static final int TYPE_TEXT = 2;

    //分享数据类型：URL
    public static final int TYPE_URL = 3;

    //分享数据类型：小程序
    public static final int TYPE_APPLETS = 4;

    //分享的数据类型
    private int type = TYPE_URL;

    //分享内容
    private String desc;

    //分享标题
    private String title;

    //分享图片地址
    private String imageUrl;

    //分享连接地址
    private String contentUri;

    //分享地址图片
    private String thumb;

    //分享小程序所需源ID
    private String appId;

    //分享小程序路径
    private String path;

    /**
     * appId and path stay null with this constructor; mini program shares need the longer one.
     */
    public ShareBean(int type, String title, String desc, String imageUrl, String thumb, String contentUri) {
        this.type = type;
        this.desc = desc;
        this.title = title;
        this.imageUrl = imageUrl;
        this.contentUri = contentUri;
        this.thumb = thumb;
    }

    /**
     * appId and path are the mini program's original id and page path that WXShareInstance.shareApplets sends.
     */
    public ShareBean(int type, String title, String desc,
                     String imageUrl, String thumb, String contentUri, String appId, String path) {
        this.type = type;
        this.desc = desc;
        this.title = title;
        this.imageUrl = imageUrl;
        this.contentUri = contentUri;
        this.thumb = thumb;
        this.appId = appId;
        this.path = path;
    }

    /**
     * Used as the link or mini program thumbnail. WXShareInstance sends its bytes directly, and
     * for links an empty thumb makes it fall back to imageUrl.
     */
    public String getThumb() {
        return thumb;
    }

    public void setThumb(String mThumb) {
        this.thumb = mThumb;
    }

    /**
     * ShareProxy.shareApplets reads this to decide which share kind runs.
     */
    public int getType() {
        return type;
    }

    public void setType(int mType) {
        this.type = mType;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Writes desc, the value getDesc returns; there is no separate desc setter.
     */
    public void setContent(String mContent) {
        this.desc = mContent;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String mImageUrl) {
        this.imageUrl = mImageUrl;
    }

    public String getContentUri() {
        return contentUri;
    }

    public void setContentUri(String contentUri) {
        this.contentUri = contentUri;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String mAppId) {
        this.appId = mAppId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String mPath) {
        this.path = mPath;
    }
}
