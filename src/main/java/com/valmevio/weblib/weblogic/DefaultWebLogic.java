/*
 * Default web logic that posts login data with each load, drives the progress bar, title and error
 * view from page callbacks, and forwards lifecycle events to a JS bridge processor. onCreate must
 * run after bindView and before activity-result, permission or destroy events, since it creates
 * the processor from the bound WebView. urlHistory is the very list held in the cached config, so
 * clearing or editing it here changes that config. serviceCallBack uses a pending pay URL in
 * Global to trim the history and reload with the result code.
 */
package com.valmevio.weblib.weblogic;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.valmevio.weblib.sdk.service.wxpayservice.Global;
import com.valmevio.weblib.utils.utils;
import com.valmevio.weblib.webview.commonconfig.DefaultConfig;
import com.valmevio.weblib.webview.configcache.ConfigCache;
import com.valmevio.weblib.webview.core.MisJsBridgeProcessor;
import com.dortefen.mobile.plugin.weblib.R;

import java.util.ArrayList;

public class DefaultWebLogic extends AbsWebLogic {
    /**
     * Progress the bar showed before the latest change; the start value of the next progress
     * animation.
     */
    public int                lastProgress;
    /**
     * Set on the first progress of 100 and cleared when the fade-out ends, so a repeated 100 does
     * not start a second fade.
     */
    public boolean            progressFinished = false;
    /**
     * Starts as the config's domainList object, not a copy, until serviceCallBack replaces it with
     * a new list.
     */
    public ArrayList<String> urlHistory;
    public MisJsBridgeProcessor jsBridgeProcessor;
    /**
     * Keeps the error view shown after a failed main load; cleared by reLoad and by
     * UrlHandleLogic.goBack.
     */
    public boolean hasLoadError;

    public DefaultWebLogic() {
    }

    @Override
    public void initUrl(String url) {
        // Clearing the shared list also empties the config's domainList before the start URL is
        // added as the only entry.
        urlHistory=ConfigCache.getInstance().getConfig().domainList;
        urlHistory.clear();
        urlHistory.add(url);
        loadUrl(url);
    }

    @Override
    public void loadUrl(String url) {
        if (urlHistory.size() > 0) {
            String lastUrl = urlHistory.get(urlHistory.size() - 1);
        }
        DefaultConfig config=ConfigCache.getInstance().getConfig();
        String mis_user = config.userInfo.userName;
        String appSign = config.clientType;
        String loginUrl = config.userInfo.msData;
        // The login user name, client type and login data from the cached config go into the
        // request body through the shared utils helpers.
        String postData = utils.getUrlParameter(url, mis_user, appSign, loginUrl);
        String realUrl = utils.getRealUrl(url);
        // Sends a POST with the body bytes rather than a plain GET.
        webView.postUrl(realUrl, postData.getBytes());
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Throws if onCreate has not created the processor yet.
        jsBridgeProcessor.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate() {
        jsBridgeProcessor = new MisJsBridgeProcessor();
        jsBridgeProcessor.onCreate(webView);
    }

    @Override
    public void onDestroy() {
        jsBridgeProcessor.onDestroy();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // With no network, the error view is shown even if the page reported no error; with a
        // network, it is hidden only when no load error was recorded.
        if (utils.isNetworkConnected(webView.getContext())) {
            if (!hasLoadError) {
                mainView.getErrorMessageView().setVisibility(View.GONE);
            }
        } else {
            mainView.getErrorMessageView().setVisibility(View.VISIBLE);
        }
        if(navigationView!=null){
            // A subclass decides, from the finished URL, whether the back control is shown.
            navigationView.supportGoBack(getGoBackAbility(url));
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        mainView.getProgressBar().setVisibility(View.VISIBLE);
        // Resets the alpha a finished fade-out left at 0.
        mainView.getProgressBar().setAlpha(1f);
        if (url.startsWith("http:") || url.startsWith("https:")) {

        }
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        lastProgress = mainView.getProgressBar().getProgress();
        // Example: 30 then 70 each animate the bar up; the first 100 shows full progress and
        // starts the fade; another 100 while the fade runs takes the else branch instead.
        if (newProgress >= 100 && !progressFinished) {
            progressFinished = true;
            mainView.getProgressBar().setProgress(newProgress);
            startDismissAnimation(mainView.getProgressBar().getProgress());
        } else {
            // A bar hidden as INVISIBLE stays hidden; a GONE one is shown again.
            if (mainView.getProgressBar().getVisibility() != View.INVISIBLE) {
                mainView.getProgressBar().setVisibility(View.VISIBLE);
            }
            startProgressAnimation(newProgress);

        }
    }

    /**
     * 标题更改的具体实现
     *
     * @param view
     * @param text
     */
    @Override
    public void onReceivedTitle(WebView view, String text) {
        String newTitle;
        if (!TextUtils.isEmpty(text)) {
            // A title that is itself a web address is replaced by the configured title, as is an
            // empty one.
            if (text.startsWith("http") && Patterns.WEB_URL.matcher(text).matches()) {
                newTitle = ConfigCache.getInstance().getConfig().title;
            } else {
                if (Patterns.WEB_URL.matcher("http://" + text).matches() || Patterns.WEB_URL.matcher("https://" + text).matches()) {
                    newTitle = ConfigCache.getInstance().getConfig().title;
                } else {
                    newTitle = text;
                }
            }
        } else {
            newTitle = ConfigCache.getInstance().getConfig().title;
        }
        // With no configured title, the page's own text is always used, even when it is empty or a
        // URL.
        if (TextUtils.isEmpty(ConfigCache.getInstance().getConfig().title)) {
            newTitle = text;
        }
        mainView.getTitleTV().setText(newTitle);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Errors reported for any URL other than the WebView's current one are ignored.
        if(TextUtils.equals(failingUrl,view.getUrl())) {
            hasLoadError = true;
            mainView.getErrorMessageView().setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // False lets the WebView load every URL itself.
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        jsBridgeProcessor.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }



    /**
     * 开启渐变动画
     *
     * @param progress 当前进度
     */
    public void startDismissAnimation(final int progress) {
        // Fades the bar from fully opaque to transparent over 1.5 seconds, slowing toward the end.
        ObjectAnimator anim = ObjectAnimator.ofFloat(mainView.getProgressBar(), "alpha", 1.0f, 0.0f);
        anim.setDuration(1500);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = animation.getAnimatedFraction();
                // Fills the rest of the bar as it fades: from 80, an animated fraction of 0.5
                // gives 80 + 0.5 * 20 = 90.
                mainView.getProgressBar().setProgress((int) (progress + fraction * (100 - progress)));
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mainView.getProgressBar().setProgress(0);
                mainView.getProgressBar().setVisibility(View.GONE);
                // Clearing the flag here lets the next page's 100 start a new fade.
                progressFinished = false;
            }
        });
        anim.start();
    }


    public void startProgressAnimation(int newProgress) {
        // Animates the bar's progress property from the previous value to the new one in 300 ms.
        ObjectAnimator anim = ObjectAnimator.ofInt(mainView.getProgressBar(), "progress", lastProgress, newProgress);
        anim.setDuration(300);
        anim.setInterpolator(new MyInperpolator());
        anim.start();
    }


    public void reLoad() {
        hasLoadError=false;
        // Offline, no reload is tried; a long toast with the network error text is shown instead.
        if (utils.isNetworkConnected(webView.getContext())) {
            webView.reload();
        } else {
            Toast.makeText(webView.getContext(), webView.getResources().getString(R.string.web_net_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Empty here; UrlHandleLogic supplies back navigation.
     */
    @Override
    public void goBack() {

    }



    /**
     * Interpolator 定义动画变化的速率，这里用平方根实现先快后慢
     */
    public class MyInperpolator implements TimeInterpolator {

        @Override
        public float getInterpolation(float input) {
            // The square root covers half the distance in the first quarter of the time, since
            // sqrt(0.25) = 0.5.
            return (float) Math.sqrt(input);
        }
    }

    @Override
    public void serviceCallBack(int code) {
        // Does nothing unless a pay URL is pending, so a repeated callback after it is cleared is
        // ignored.
        if (TextUtils.isEmpty(Global.wxPayValue)) {
            return;
        }
        if(code == 0) {
        // On code 0 the history shrinks to its first entry, in a new list no longer shared with
        // the config.
        if(urlHistory.size()>1){
            ArrayList<String> list=new ArrayList<>();
            list.add(urlHistory.get(0));
            urlHistory=list;
        }

        }
        if(code != 0) {
            // Any other code drops only the latest entry, keeping at least one.
            if(urlHistory.size()>1){
                urlHistory.remove(urlHistory.size() - 1);
            }
        }
        // Example: with code -2 the loaded URL is the pending value plus "&payResultCode=-2".
        loadUrl(Global.wxPayValue + "&payResultCode=" + code);
        // Cleared after the load so the same result is not applied twice.
        Global.wxPayValue = null;
    }


    public DefaultWebLogic(Parcel in) {
    }

    public static final Creator<DefaultWebLogic> CREATOR = new Creator<DefaultWebLogic>() {
        @Override
        public DefaultWebLogic createFromParcel(Parcel in) {
            return new DefaultWebLogic(in);
        }

        @Override
        public DefaultWebLogic[] newArray(int size) {
            return new DefaultWebLogic[size];
        }
    };

}
