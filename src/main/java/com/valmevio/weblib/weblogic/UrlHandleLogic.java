/*
 * Decides which links the WebView opens itself and loads pages with plain GET requests instead of
 * the parent's POST. College-scheme links go to the bridge, hosts on the configured domain list
 * and any https link load in place, http links are blocked and other schemes are handed to the
 * system. Back either steps through WebView history or finishes the host screen. initUrl takes
 * over the config's domainList without clearing it.
 */
package com.valmevio.weblib.weblogic;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.webkit.WebView;

import com.valmevio.cofigkit.kit.ConfigStorage;
import com.valmevio.weblib.webview.configcache.ConfigCache;

/**
 * 目前该逻辑可封装公司内部各域名下的的业务处理方式
 *
 */
public class UrlHandleLogic extends DefaultWebLogic {


    /**
     * Returning true stops the WebView from loading the URL; false lets it load.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        if (uri == null) {
            return true;
        }
        if (url.startsWith("college://")) {
            // Links with the college scheme go to the bridge WebView's data handler and are never
            // loaded as pages.
            webView.handlerReturnData(url);
            return true;
        }
        boolean isMatchedDomains = false;

        if (uri.getHost() != null) {
            //跳到相关域名的不需要跳到新的页面，其它都会跳到新的页面，都判断我们域名白名单
           for(int i=0;i<ConfigCache.getInstance().getConfig().domains.length;i++){
                if (hostMatchesDomain(uri.getHost(), ConfigCache.getInstance().getConfig().domains[i])) {
                    isMatchedDomains = true;
                    break;
                }
            }
        }
        if (isMatchedDomains) {
            return false;
        } else if (uri.getScheme() != null && uri.getScheme().equals("https")) {//https的直接加载
            return false;
        } else if (uri.getScheme() != null && uri.getScheme().equals("http")) {//http的拦截，不加载
            return true;
        } else {
            //其它scheme交给系统处理
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                webView.getContext().startActivity(intent);
            } catch (Exception e) {
                ConfigStorage.Companion.getInstance().getIsDebug();
                e.printStackTrace();
            }
            return true;
        }
    }


    /**
     * Example: ".example.com" matches "a.example.com" but not "example.com", while "example.com"
     * matches both of those and not "badexample.com".
     */
    private static boolean hostMatchesDomain(String host, String domain) {
        if (host == null || domain == null || domain.isEmpty()) {
            return false;
        }
        if (domain.startsWith(".")) {
            return host.endsWith(domain);
        }
        return host.equals(domain) || host.endsWith("." + domain);
    }


    @Override
    public void initUrl(String url) {
        // Unlike the parent, the list is reused as it is and the start URL is not added to it.
        urlHistory=ConfigCache.getInstance().getConfig().domainList;
        loadUrl(url);
    }

    @Override
    public void loadUrl(String url) {
        // Uses a plain load with no extra headers or body; subclasses may add them.
        webView.loadUrl(url);
    }

    @Override
    public void goBack() {
        hasLoadError=false;
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            // With no WebView history left, back closes the host screen.
            mainView.getContext().finish();
        }
    }

    @Override
    public boolean getGoBackAbility(String url) {
        // True when the URL has "hideback=true" anywhere in it, such as in its query.
        return url.contains("hideback=true");
    }

    public UrlHandleLogic() {

    }

    public UrlHandleLogic(Parcel in) {
    }

    public static final Creator<UrlHandleLogic> CREATOR = new Creator<UrlHandleLogic>() {
        @Override
        public UrlHandleLogic createFromParcel(Parcel in) {
            return new UrlHandleLogic(in);
        }

        @Override
        public UrlHandleLogic[] newArray(int size) {
            return new UrlHandleLogic[size];
        }
    };
}
