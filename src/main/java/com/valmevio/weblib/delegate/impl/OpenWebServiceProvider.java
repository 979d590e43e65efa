/*
 * Opens a WebActivity for a URL taken from the request. The params are parsed into UrlInfo with a
 * Gson created on first use. openWeb then builds a DefaultConfig with the URL, title,
 * CollegeLogic, the caller's needClose flag and back navigation turned on. A null UrlInfo or an
 * empty URL ends quietly, and no callback is sent on any path.
 */
package com.valmevio.weblib.delegate.impl;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.valmevio.weblib.bean.UrlInfo;
import com.valmevio.weblib.ui.WebActivity;
import com.valmevio.weblib.weblogic.CollegeLogic;
import com.valmevio.weblib.webview.commonconfig.DefaultConfig;
import com.dortefen.mobile.annotation.Route;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import java.util.HashMap;

/**
 * Function：webView服务
 */
@Route(path = "college://web/openWeb")
public class OpenWebServiceProvider extends AbsServiceProvider {

    /**
     * Created on the first onCreate and reused by later calls on this instance; a value set from
     * outside is used as it is.
     */
    public Gson gson;

    /**
     * Returns without effect when urlInfo is null or its URL is null or empty; the title may be
     * null.
     */
    private void openWeb(Activity activity, UrlInfo urlInfo) {
        if (urlInfo == null) {
            return;
        }
        String url = urlInfo.getUrl();
        String title = urlInfo.getTitle();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        DefaultConfig.Builder config = new DefaultConfig.Builder().setUrl(url).setTitle(title);
        config.setWebLogic(new CollegeLogic());
        config.setNeedClose(urlInfo.getNeedClose());
        // Back navigation is always on here, whatever the request says, while needClose follows
        // the request.
        config.setNeedGoBack(true);
        Intent intent = WebActivity.newIntent(activity, config.build());
        // With single set, FLAG_ACTIVITY_NEW_TASK and FLAG_ACTIVITY_SINGLE_TOP stop a second copy
        // being created when a WebActivity is already at the top of its task.
        if (urlInfo.getSingle()) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
        }
        activity.startActivity(intent);
    }

    @Nullable
    @Override
    public void onCreate(@NonNull Activity activity, HashMap<Object, Object> data, IRequestCallBack request, DelegateCallBack delegate) {
        super.onCreate(activity, data, request, delegate);

        if (gson == null) {
            gson = new GsonBuilder().serializeNulls().create();
        }

        // Null params or JSON null parse to a null UrlInfo, which openWeb ignores.
        openWeb(activity, gson.fromJson(requestProviderBean.params, UrlInfo.class));
    }
}
