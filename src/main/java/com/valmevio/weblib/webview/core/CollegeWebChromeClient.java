/*
 * Extends the bridge chrome client with three duties. It shows HTML5 fullscreen video in a black
 * holder laid over the activity's decor view. It grants WebView permission requests only to
 * origins whose host matches a configured domain suffix. It routes progress and title changes to
 * the cached DefaultConfig, falling back to the parent when none is cached. Fullscreen state lives
 * in customView, fullscreenHolder and customViewCallback; onShowCustomView fills them and
 * onHideCustomView clears them, so the two work as a pair.
 */
package com.valmevio.weblib.webview.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.RequiresApi;

import com.valmevio.jslibrary.BridgeWebChromeClient;
import com.valmevio.jslibrary.BridgeWebView;
import com.valmevio.weblib.utils.LogUtil;
import com.valmevio.weblib.webview.commonconfig.DefaultConfig;
import com.valmevio.weblib.webview.configcache.ConfigCache;

import java.util.Locale;

public class CollegeWebChromeClient extends BridgeWebChromeClient {

    /*处理全屏*/
    public View customView;
    public FrameLayout fullscreenHolder;
    public final static FrameLayout.LayoutParams fullscreenParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    public Activity activity = null;
    public CustomViewCallback customViewCallback;


    public CollegeWebChromeClient(BridgeWebView webView) {
        super(webView);
        try {
            // A ClassCastException is caught and leaves activity null; both custom-view methods
            // then return at once.
            activity = (Activity) webView.getContext();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        /*重写全屏等待*/
        FrameLayout frameLayout = new FrameLayout(activity);
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return frameLayout;
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onHideCustomView() {
        if (activity == null) return;

        // When no custom view is showing, only the orientation is reset.
        if (customView != null) {
            activity.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
            decor.removeView(fullscreenHolder);
            fullscreenHolder = null;
            customView = null;
            // Hands control back to the WebView through the callback saved in onShowCustomView.
            customViewCallback.onCustomViewHidden();
            mWebView.setVisibility(View.VISIBLE);
        }
        // Runs in both branches, so the screen ends in portrait even when no view was shown.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // Grants every requested resource only when the origin passes isConfiguredOrigin; any
        // other origin, or no cached config, is denied.
        if (isConfiguredOrigin(request.getOrigin())) {
            request.grant(request.getResources());
        } else {
            request.deny();
        }
    }

    /**
     * Checks domainList first, then domains. It returns false when there is no cached config, the
     * origin is null or the origin has no host. The host is lowercased with Locale.ROOT so the
     * match does not depend on the device locale.
     */
    private boolean isConfiguredOrigin(Uri origin) {
        DefaultConfig config = ConfigCache.getInstance().getConfig();
        if (config == null || origin == null || origin.getHost() == null) return false;
        String host = origin.getHost().toLowerCase(Locale.ROOT);
        if (config.domainList != null) {
            for (String domain : config.domainList) {
                if (hostMatches(host, domain)) return true;
            }
        }
        if (config.domains != null) {
            for (String domain : config.domains) {
                if (hostMatches(host, domain)) return true;
            }
        }
        return false;
    }

    /**
     * Example: the domain ".portal.example" becomes "portal.example". That matches the host
     * "portal.example" by equality and "a.portal.example" by suffix. "evilportal.example" fails
     * because the suffix check requires the preceding dot. An empty or null domain never matches.
     */
    private boolean hostMatches(String host, String domain) {
        if (domain == null || domain.isEmpty()) return false;
        String lowerDomain = domain.toLowerCase(Locale.ROOT);
        String bare = lowerDomain.startsWith(".") ? lowerDomain.substring(1) : lowerDomain;
        return !bare.isEmpty() && (host.equals(bare) || host.endsWith("." + bare));
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        LogUtil.d("weblib", "onProgressChanged:" + newProgress);
        // With a cached config, the parent's handling is skipped, so only the config's web logic
        // receives progress.
        if (ConfigCache.getInstance().getConfig() != null) {
            ConfigCache.getInstance().getConfig().onProgressChanged(view, newProgress);
        } else {
            super.onProgressChanged(view, newProgress);
        }

    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        LogUtil.d("weblib", "onReceivedTitle:" + title);
        if (ConfigCache.getInstance().getConfig() != null) {
            ConfigCache.getInstance().getConfig().onReceivedTitle(view, title);
        } else {
            super.onReceivedTitle(view, title);
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (activity == null) return;

        // if a view already exists then immediately terminate the new one
        if (customView != null) {
            callback.onCustomViewHidden();
        } else {
            FrameLayout currentView = (FrameLayout) view;
            currentView.getFocusedChild();
            activity.getWindow().getDecorView();
            FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
            // The holder is added to the decor view at match-parent size, covering the whole
            // window above the WebView.
            fullscreenHolder = new FullscreenHolder(activity);
            fullscreenHolder.addView(view, fullscreenParams);
            decor.addView(fullscreenHolder, fullscreenParams);
            customView = view;
            // Hides the status bar; onHideCustomView clears this flag.
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            customViewCallback = callback;
        }
        // Requested whether or not a new view was accepted.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * A black full-screen container. onTouchEvent returning true consumes every touch that reaches
     * it, so taps do not fall through to the views beneath.
     */
    public static class FullscreenHolder extends FrameLayout {

        public FullscreenHolder(Context ctx) {
            super(ctx);
            setBackgroundColor(ctx.getResources().getColor(android.R.color.black));
        }

        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            return true;
        }

    }
}
