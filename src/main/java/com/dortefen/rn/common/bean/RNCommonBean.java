/*
 * Page configuration, read from JSON with Gson and passed around as a Serializable object: page
 * type, title, bundle id, protocol, URL, main module name, finish and async-update flags, a nested
 * ParamsBean of page parameters and a nested Config of container display settings. Fields without
 * @SerializedName match JSON keys by their own names (bundleid, isfinish, asyncUpdate), not by
 * their getter names. getDefaultInstance returns an object whose params is non-null while settings
 * stays null.
 */
package com.dortefen.rn.common.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RNCommonBean implements Serializable {
    private String pagetype;
    private String title;
    private ParamsBean params;
    private String bundleid;
    private boolean isfinish;
    private String protocol;
    private String url;
    private String mMainModuleName;
    /**
     * Stays false unless the JSON or setAsyncUpdate sets it to true.
     */
    private boolean asyncUpdate;// 是否使用异步更新模式, 默认 false

    /**
     * 容器配置config
     */
    @SerializedName("settings")
    private Config settings;

    /**
     * Declared explicitly so that Java serialization does not derive one from the class shape,
     * which would change whenever fields are added.
     */
    private static final long serialVersionUID = 3709657592349291132L;

    /**
     * Callers reading getParams() on this instance get an empty ParamsBean instead of null;
     * getConfig() still returns null and every string field is null.
     */
    public static RNCommonBean getDefaultInstance() {
        RNCommonBean bean = new RNCommonBean();
        bean.params = new ParamsBean();
        return bean;
    }

    /**
     * 设置config
     *
     * @param settings config配置信息
     */
    public void setConfig(Config settings) {
        // Replaces the whole Config, including the defaults set by its field initializers.
        this.settings = settings;
    }

    /**
     * 获取config
     *
     * @return config配置信息
     */
    public Config getConfig() {
        return settings;
    }

    public String getmMainModuleName() {
        return mMainModuleName;
    }

    public void setmMainModuleName(String mainModuleName) {
        this.mMainModuleName = mainModuleName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getPagetype() {
        return pagetype;
    }

    public void setPagetype(String pagetype) {
        this.pagetype = pagetype;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ParamsBean getParams() {
        return params;
    }

    public void setParams(ParamsBean params) {
        this.params = params;
    }

    /**
     * The getter and setter are named BundleId, while the field, and so the JSON key Gson uses, is
     * bundleid.
     */
    public String getBundleId() {
        return bundleid;
    }

    public void setBundleId(String bundleid) {
        this.bundleid = bundleid;
    }

    /**
     * Backed by the field isfinish, so the JSON key is isfinish.
     */
    public boolean isFinish() {
        return isfinish;
    }

    public void setIsFinish(boolean isfinish) {
        this.isfinish = isfinish;
    }

    public boolean isAsyncUpdate() {
        return asyncUpdate;
    }

    public void setAsyncUpdate(boolean asyncUpdate) {
        this.asyncUpdate = asyncUpdate;
    }

    /**
     * Page parameters nested under the "params" key; any field missing from the JSON stays false,
     * zero or null.
     */
    public static class ParamsBean implements Serializable {
        private String pagestate;
        private String infoid;
        private String cateid;
        private String type;
        private String catename;
        private int hideBar;
        private boolean needlogin;
        /**
         * Its accessors keep the underscore name, which is also the JSON key.
         */
        private boolean show_error_navi;

        public boolean isShow_error_navi() {
            return show_error_navi;
        }

        public void setShow_error_navi(boolean show_error_navi) {
            this.show_error_navi = show_error_navi;
        }

        public boolean isNeedlogin() {
            return needlogin;
        }

        public void setNeedlogin(boolean needlogin) {
            this.needlogin = needlogin;
        }

        public String getPagestate() {
            return pagestate;
        }

        public void setPagestate(String pagestate) {
            this.pagestate = pagestate;
        }

        public String getInfoid() {
            return infoid;
        }

        public void setInfoid(String infoid) {
            this.infoid = infoid;
        }

        public String getCateid() {
            return cateid;
        }

        public void setCateid(String cateid) {
            this.cateid = cateid;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getCatename() {
            return catename;
        }

        public void setCatename(String catename) {
            this.catename = catename;
        }

        public int getHideBar() {
            return hideBar;
        }

        public void setHideBar(int hideBar) {
            this.hideBar = hideBar;
        }

        /**
         * Only the value HIDE_TITLE_BAR (1) counts as hidden: hideBar 0 or 2 both give false,
         * while getHideBar returns the raw number.
         */
        public boolean isHideBar() {
            return hideBar == HIDE_TITLE_BAR;
        }

        @Override
        public String toString() {
            return "ParamsBean{" +
                    "pagestate='" + pagestate + '\'' +
                    ", infoid='" + infoid + '\'' +
                    ", cateid='" + cateid + '\'' +
                    ", type='" + type + '\'' +
                    ", catename='" + catename + '\'' +
                    ", hideBar=" + hideBar +
                    ", needlogin=" + needlogin +
                    ", show_error_navi=" + show_error_navi +
                    '}';
        }

    }

    /**
     * Read by ParamsBean.isHideBar; a nested static class can use this private constant of its
     * outer class.
     */
    private static final int HIDE_TITLE_BAR = 1;

    /**
     * Leaves out settings, so the Config does not appear in this text.
     */
    @Override
    public String toString() {
        return "RNCommonBean{" +
                "pagetype='" + pagetype + '\'' +
                ", title='" + title + '\'' +
                ", params=" + params +
                ", bundleid='" + bundleid + '\'' +
                ", isfinish=" + isfinish +
                ", protocol='" + protocol + '\'' +
                ", url='" + url + '\'' +
                ", mMainModuleName='" + mMainModuleName + '\'' +
                ", asyncUpdate='" + asyncUpdate + '\'' +
                '}';
    }

    /**
     * Container display settings under the "settings" key. Gson builds this object through its
     * implicit no-argument constructor, so any key missing from the JSON keeps the initializer
     * value below: containStatusBar false, mode "light", color "#000000", hideSoftMenu false,
     * loading type 2, delay 0 and a null background color.
     */
    public static class Config implements Serializable {
        @SerializedName("contain_status_bar")
        private boolean containStatusBar = false;
        @SerializedName("status_bar_mode")
        private String statusBarMode = "light";
        @SerializedName("status_bar_color")
        private String statusBarColor = "#000000";
        /**
         * The only color setting without a default; it stays null unless the JSON or the setter
         * supplies one.
         */
        @SerializedName("background_color")
        private String backgroundColor;
        @SerializedName("hide_soft_menu")
        private boolean hideSoftMenu = false;
        @SerializedName("loading_type")
        private int loadingType = 2;

        public int getLoadingType() {
            return loadingType;
        }

        public void setLoadingType(int loadingType) {
            this.loadingType = loadingType;
        }

        /**
         * Declared among the accessors but serialized like the other fields; it defaults to 0 when
         * the key is absent.
         */
        @SerializedName("delay_loading")
        private int delayLoading;

        public int getDelayLoading() {
            return delayLoading;
        }

        public void setDelayLoading(int delayLoading) {
            this.delayLoading = delayLoading;
        }

        public void setHideSoftMenu(boolean hideSoftMenu) {
            this.hideSoftMenu = hideSoftMenu;
        }

        public boolean isHideSoftMenu() {
            return hideSoftMenu;
        }

        public boolean isContainStatusBar() {
            return containStatusBar;
        }

        public void setContainStatusBar(boolean containStatusBar) {
            this.containStatusBar = containStatusBar;
        }

        public String getStatusBarMode() {
            return statusBarMode;
        }

        public void setStatusBarMode(String statusBarMode) {
            this.statusBarMode = statusBarMode;
        }

        public String getStatusBarColor() {
            return statusBarColor;
        }

        public void setStatusBarColor(String statusBarColor) {
            this.statusBarColor = statusBarColor;
        }

        public String getBackgroundColor() {
            return backgroundColor;
        }

        public void setBackgroundColor(String backgroundColor) {
            this.backgroundColor = backgroundColor;
        }
    }
}
