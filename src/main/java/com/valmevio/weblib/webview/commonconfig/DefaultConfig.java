/*
 * Holds the data one web screen needs (url, title, user, UI and app info, cookie, share data) and
 * passes each WebView lifecycle and client callback to the AbsWebLogic in webLogic. There are two
 * ways to build one. Builder starts from default UI and app info and takes values through setters.
 * withCommonConfig fills fields from launch Intent extras and installs UrlHandleLogic. The config
 * crosses screens as a Parcelable but writes only some of its fields. Every forwarding method
 * dereferences webLogic, so it must be set before the first callback arrives.
 */
package com.valmevio.weblib.webview.commonconfig;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.valmevio.weblib.bean.AppInfoConfig;
import com.valmevio.weblib.bean.DunCookie;
import com.valmevio.weblib.bean.UIConfig;
import com.valmevio.weblib.bean.UserInfo;
import com.valmevio.weblib.ui.IMainView;
import com.valmevio.weblib.ui.INavigationView;
import com.valmevio.weblib.weblogic.AbsWebLogic;
import com.valmevio.weblib.weblogic.UrlHandleLogic;

import java.util.ArrayList;

/**
 * webview的配置，持有页面数据，并把webview各阶段的回调交给AbsWebLogic处理
 */

public class DefaultConfig implements Parcelable {

    /**
     * Set by bindView and not written to the parcel, so a config read back from a Parcel has it
     * null.
     */
    public IMainView mainView;

    public String clientType = "mobile";
    public String title = "";
    public String url ;
    public AbsWebLogic webLogic;
    /**
     * Stays 0 until set by Builder.setTime or a "time" Intent extra; getLongExtra also yields 0
     * when that extra is not a long.
     */
    public long time = 0;
    public String aes = "";
    public ShareBean shareBean;
    public DunCookie dunCookie;

    public UserInfo userInfo;
    public String extraInfo;
    public UIConfig uiConfig;
    public AppInfoConfig appInfoConfig;
    /**
     * Extra host suffixes checked before domains when the chrome client decides whether a page
     * origin may be granted permissions. It starts empty and is neither parceled nor copied by the
     * Builder constructor.
     */
    public ArrayList<String> domainList = new ArrayList<>();
    /**
     * Default suffixes. A leading dot is stripped before matching, so each entry also matches its
     * bare host. Like domainList, it is not parceled, so a restored config gets this initializer's
     * values.
     */
    public String[] domains = {".portal.example", ".static.example", ".intranet.example"};

    /**
     * 绑定主视图
     */
    public DefaultConfig bindView(@NonNull IMainView mainView, INavigationView iNavigationView) {
        // Only the main view is stored; returning this lets it chain after build().
        this.mainView = mainView;
        mainView.getWebView();
        return this;
    }

    public String getAes() {
        return aes;
    }

    /**
     * Like every lifecycle and client method below, this forwards to webLogic without a null
     * check, so webLogic must already be set (Builder.setWebLogic, withCommonConfig or the
     * SimpleConfig builder constructor).
     */
    public void goBack() {
        webLogic.goBack();
    }

    /**
     * Copies only the extras that are present and leaves other fields as they were. userName,
     * token and msData are written into userInfo, so userInfo must be non-null here; the no-arg
     * constructor guarantees that.
     */
    public DefaultConfig initParams(Intent intent) {
        if (intent.hasExtra("url")) {
            url = intent.getStringExtra("url");
        }
        if (intent.hasExtra("userName")) {
            userInfo.userName = intent.getStringExtra("userName");
        }
        if (intent.hasExtra("token")) {
            userInfo.token = intent.getStringExtra("token");
        }
        if (intent.hasExtra("msData")) {
            userInfo.msData = intent.getStringExtra("msData");
        }
        if (intent.hasExtra("title")) {
            title = intent.getStringExtra("title");
        }
        if (intent.hasExtra("aes")) {
            aes = intent.getStringExtra("aes");
        }
        if (intent.hasExtra("time")) {
            time = intent.getLongExtra("time", 0);
        }

        return this;
    }

    public void initUrl(String url){
        webLogic.initUrl(url);
    }


    public void setWebViewInit() {
    }



    public void loadURL(String url) {
        webLogic.loadUrl(url);
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        webLogic.onActivityResult(requestCode,resultCode,data);
    }


    public void onCreate() {
        webLogic.onCreate();
    }

    public void onDestroy() {
        webLogic.onDestroy();
    }


    public void onPageFinished(WebView view, String url) {
        webLogic.onPageFinished(view,url);
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        webLogic.onPageStarted(view,url,favicon);
    }

    public void onProgressChanged(WebView view, int newProgress) {
        webLogic.onProgressChanged(view,newProgress);
    }

    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        webLogic.onReceivedError(view,errorCode,description,failingUrl);
    }

    public void onReceivedTitle(WebView view, String title) {
        webLogic.onReceivedTitle(view,title);
    }

    public void onReload() {
       webLogic.reLoad();
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        webLogic.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }

    /**
     * Reached from ServiceCallBackReceiver with the broadcast's int extra, or -1 when the extra
     * was absent.
     */
    public void serviceCallBack(int extraData) {
        webLogic.serviceCallBack(extraData);
    }

    public void setAes(String aes) {
     this.aes=aes;
    }


    public void setWebChromeClient() {
      webLogic.setWebChromeClient();
    }

    public void setWebViewClient() {
        webLogic.setWebViewClient();
    }

    /**
     * The boolean from webLogic goes back unchanged to CollegeWebViewClient; true means the
     * WebView does not load the url itself.
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        return webLogic.shouldOverrideUrlLoading(view,url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.clientType);
        dest.writeString(this.title);
        dest.writeLong(this.time);
        dest.writeString(this.aes);
        dest.writeString(this.url);
        dest.writeParcelable(this.shareBean, flags);
        dest.writeParcelable(this.dunCookie, flags);
        dest.writeParcelable(this.userInfo, flags);
        dest.writeParcelable(this.webLogic, flags);
        dest.writeParcelable(this.uiConfig, flags);
        dest.writeParcelable(this.appInfoConfig, flags);
        dest.writeString(this.extraInfo);
    }


    /**
     * Reads in exactly the order writeToParcel writes. Field initializers still run first, so
     * domainList and domains get their defaults, while userInfo and uiConfig come only from the
     * parcel.
     */
    public DefaultConfig(Parcel in) {
        this.clientType = in.readString();
        this.title = in.readString();
        this.time = in.readLong();
        this.aes = in.readString();
        this.url = in.readString();
        this.shareBean = in.readParcelable(ShareBean.class.getClassLoader());
        this.dunCookie = in.readParcelable(DunCookie.class.getClassLoader());
        this.userInfo = in.readParcelable(UserInfo.class.getClassLoader());
        this.webLogic = in.readParcelable(AbsWebLogic.class.getClassLoader());
        this.uiConfig = in.readParcelable(UIConfig.class.getClassLoader());
        this.appInfoConfig = in.readParcelable(AppInfoConfig.class.getClassLoader());
        this.extraInfo = in.readString();
    }

    /**
     * appInfoConfig stays null here; only Builder creates it.
     */
    public DefaultConfig() {
        // 初始化，防止nullpoint
        this.userInfo = new UserInfo();
        this.uiConfig = new UIConfig();
    }


    /**
     * Changes one DefaultConfig in place. build() returns that same instance, not a copy, so a
     * setter called on the builder later still changes a config already returned.
     */
    public static class Builder {


        public DefaultConfig config ;

        /**
         * Replaces the no-arg constructor's UIConfig with UIConfig.Builder defaults and creates
         * appInfoConfig, which setAppId and setAppName write into.
         */
        public Builder() {
            config = new DefaultConfig();
            config.uiConfig = new UIConfig.Builder()
                    .buildDefaultConfig();
            config.appInfoConfig = new AppInfoConfig();
        }

        public Builder setAppId(String appId) {
            config.appInfoConfig.appId = appId;
            return this;
        }

        public Builder setAes(String aes) {
            this.config.aes = aes;
            return this;
        }

        public Builder setAppName(String appName) {
            this.config.appInfoConfig.appName = appName;
            return this;
        }


        /**
         * setBspId, setMsData, setToken and setUserName write into the current userInfo. Calling
         * setUserInfo afterwards swaps in a new object and drops those values, so call setUserInfo
         * first.
         */
        public Builder setBspId(String bspId) {
            this.config.userInfo.bspId = bspId;
            return this;
        }


        public Builder setCanSwipeBack(boolean canSwipeBack) {
            this.config.uiConfig.canSwipeBack = canSwipeBack;
            return this;
        }

        public Builder setClientType(String clientType) {
            this.config.clientType = clientType;
            return this;
        }

        public void setDunCookie(DunCookie dunCookie) {
            config.dunCookie = dunCookie;
        }

        public Builder setFullScreen(boolean isFullScreen) {
            this.config.uiConfig.fullScreen = isFullScreen;
            return this;
        }


        public Builder setMsData(String msData) {
            this.config.userInfo.msData = msData;
            return this;
        }

        public Builder setNeedClose(boolean needClose) {
            config.uiConfig.canCloseWeb = needClose;
            return this;
        }

        public Builder setNeedGoBack(boolean needGoBack) {
            config.uiConfig.canGoBack = needGoBack;
            return this;
        }

        public Builder setScoreButtonShow(boolean isShowScoreButton) {
            config.uiConfig.isShowScoreButton = isShowScoreButton;
            return this;
        }

        public Builder setScreenHorizontal(boolean isScreenHorizontal) {
            config.uiConfig.screenHorizontal = isScreenHorizontal;
            return this;
        }

        public Builder setShareBean(ShareBean shareBean) {
            this.config.shareBean = shareBean;
            return this;
        }

        public Builder setTime(long time) {
            this.config.time = time;
            return this;
        }

        public Builder setTitle(String title) {
            this.config.title = title;
            return this;
        }

        public Builder setTitleBarTransparent(boolean uiTitleBarTransparent) {
            this.config.uiConfig.titleBarTransparent = uiTitleBarTransparent;

            return this;
        }

        public Builder setToken(String token) {
            this.config.userInfo.token = token;
            return this;
        }

        public Builder setUrl(String url) {
            this.config.url = url;
            return this;
        }

        public Builder setUserInfo(UserInfo userInfo) {
            this.config.userInfo = userInfo;
            return this;
        }

        public Builder setUserName(String userName) {
            this.config.userInfo.userName = userName;
            return this;
        }


        @Deprecated
        public Builder setisTitleBlack(boolean FLAG) {
            return this;
        }

        public Builder setWebLogic(AbsWebLogic webLogic) {
            config.webLogic = webLogic;
            return this;
        }


        public DefaultConfig build() {
            return config;
        }

        /**
         * Returns its argument as given; this builder's own config plays no part.
         */
        public DefaultConfig build(DefaultConfig config) {
            return config;
        }

    }

    /**
     * Starts from Builder defaults, applies the Intent extras through initParams, then sets
     * UrlHandleLogic, so the result always uses that logic. Example: an Intent holding only "url"
     * yields that url, title "", clientType "mobile" and time 0.
     */
    public static DefaultConfig withCommonConfig(Intent intent) {
        DefaultConfig config= new Builder()
                .build().initParams(intent);
        config.webLogic = new UrlHandleLogic();

        return config;
    }

    @Deprecated
    public DefaultConfig(Builder builder) {
        this.mainView = builder.config.mainView;
        this.clientType = builder.config.clientType;
        this.title = builder.config.title;
        this.time = builder.config.time;
        this.aes = builder.config.aes;
        this.url = builder.config.url;
        this.shareBean = builder.config.shareBean;
        this.dunCookie = builder.config.dunCookie;
        this.extraInfo = builder.config.extraInfo;
        this.userInfo = builder.config.userInfo;
        this.webLogic = builder.config.webLogic;
        this.uiConfig = builder.config.uiConfig;
        this.appInfoConfig = builder.config.appInfoConfig;


    }

    /**
     * Lets readParcelable rebuild a DefaultConfig through the Parcel constructor; SimpleConfig
     * declares its own creator.
     */
    public static final Creator<DefaultConfig> CREATOR = new Creator<DefaultConfig>() {
        @Override
        public DefaultConfig createFromParcel(Parcel source) {
            return new DefaultConfig(source);
        }

        @Override
        public DefaultConfig[] newArray(int size) {
            return new DefaultConfig[size];
        }
    };

}
