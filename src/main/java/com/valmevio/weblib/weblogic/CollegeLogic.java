/*
 * Web logic for college pages that adds login and device details to what UrlHandleLogic already
 * does. initUrl stores the URL, writes a stored DXTOKEN value as a cookie for that URL's host and
 * syncs the user token, then lets the parent load the page. Through the parent's initUrl, the load
 * comes back to this class's loadUrl, which sends app version and device data as a URL-encoded
 * JSON header. It also turns off the user-gesture rule for media playback when settings are
 * applied.
 */
package com.valmevio.weblib.weblogic;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.valmevio.datastorageimpl.lib.utils.DBStorage;
import com.valmevio.utilimpl.lib.utils.AppUtil;
import com.valmevio.weblib.utils.WebCookieUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class CollegeLogic extends UrlHandleLogic {

    /**
     * Creates instances through the Parcel constructor, which sets no fields, including
     * cookieUtil.
     */
    public static final Parcelable.Creator<CollegeLogic> CREATOR = new Parcelable.Creator<CollegeLogic>() {
        @Override
        public CollegeLogic createFromParcel(Parcel in) {
            return new CollegeLogic(in);
        }

        @Override
        public CollegeLogic[] newArray(int size) {
            return new CollegeLogic[size];
        }
    };

    /**
     * Made in the no-argument constructor only; initUrl builds it on demand for other
     * constructors.
     */
    public WebCookieUtil cookieUtil;
    /**
     * Built lazily on first loadUrl and kept for later loads.
     */
    public Gson          gson;

    public CollegeLogic() {
        cookieUtil = new WebCookieUtil();
    }

    /**
     * Read by syncCookies to find the cookie URL and domain, so it must be set before that call.
     */
    public String url;

    @Override
    public void initUrl(String url) {
        // Assigned first because syncCookies reads this.url rather than a parameter.
        this.url = url;
        String dxToken = DBStorage.getInstance().getString("DXTOKEN");
        if (!TextUtils.isEmpty(dxToken)) {
            // The cookie text is "DXTOKEN=" followed by the stored value; nothing is synced when
            // no token is stored.
            syncCookies(webView, "DXTOKEN" + "=" + dxToken);
        }
        if(cookieUtil == null){
            cookieUtil = new WebCookieUtil();
        }
        cookieUtil.syncCollegeUserToken(url);
        // The parent keeps the shared history list and calls loadUrl, which dispatches back to
        // this class's loadUrl.
        super.initUrl(url);
    }


    @Override
    public void loadUrl(String url) {
        Map<String, String> webClientInfo = new HashMap<String, String>();
        String versionName = AppUtil.getAppVersionName(webView.getContext());
        String versionCode = Integer.toString(AppUtil.getAppVersionCode(webView.getContext()));
        webClientInfo.put("appVersion", versionName);
        webClientInfo.put("appBuildVersion", versionCode);
        webClientInfo.put("userPhoneName", android.os.Build.MANUFACTURER);
        webClientInfo.put("platform", "Android");
        webClientInfo.put("brand", android.os.Build.BRAND);
        webClientInfo.put("model", android.os.Build.MODEL);
        webClientInfo.put("systemVersion", android.os.Build.VERSION.RELEASE);
        if (gson == null) {
            // With HTML escaping off, characters such as '<' or '=' stay literal in the JSON
            // before it is URL-encoded.
            gson = new GsonBuilder().disableHtmlEscaping().create();
        }
        // create unified utf-8 encoding for web-client-info
        String webClientInfoEncoded = gson.toJson(webClientInfo);
        try {
            // A JSON object becomes a single header-safe string, for example '{' turns into "%7B";
            // if encoding fails, the raw JSON is sent.
            webClientInfoEncoded = URLEncoder.encode(webClientInfoEncoded, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Map<String, String> extraHeaders = new HashMap<>();
        extraHeaders.put("X-Client-Info", webClientInfoEncoded);
        // Each load made through this method carries the header; loads the WebView starts itself
        // do not.
        webView.loadUrl(url, extraHeaders);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }

    @Override
    public void setWebSettings(WebSettings settings) {
        super.setWebSettings(settings);
        // Lets page audio and video start without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
    }


    /**
     * 如果dxToken存在，需要把他更新到每个页面
     */
    public void syncCookies(WebView webView, String cookie) {

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        String url = this.url;
        try {
            // With an empty url, no cookie is set, but the store is still flushed.
            if (!TextUtils.isEmpty(url)) {
                Uri uri = Uri.parse(url);
                String domainName = uri.getHost();
                String value = cookie + ";Domain=" + domainName + ";Path=/;max-age=3600";
                cookieManager.setCookie(url + "/", value);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Flushing writes the cookie store to persistent storage so the cookie is present for the
        // page load that follows.
        CookieManager.getInstance().flush();
    }

    public CollegeLogic(String url) {
        this.url = url;
    }

    public CollegeLogic(Parcel in) {
    }
}
