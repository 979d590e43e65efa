/*
 * Route handler that opens a url in an external app. It reads url from the request params, builds
 * an ACTION_VIEW intent for it and starts it from the calling Activity. A short toast is shown
 * when the url is missing or no app can handle it, and no success or fail callback is sent on any
 * path.
 */
package com.valmevio.utilimpl.providers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dortefen.mobile.annotation.Route;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;
import com.google.gson.JsonElement;

import java.util.HashMap;

@Route(path = "college://wb_college/browser")
public class OpenBrowserServiceProvider extends AbsServiceProvider {

    @Nullable
    @Override
    public void onCreate(@NonNull Activity context, HashMap<Object, Object> data, IRequestCallBack callBack, DelegateCallBack delegateCallBack) {
        super.onCreate(context, data, callBack, delegateCallBack);
        // With null params the method returns without a toast or any callback.
        if (requestProviderBean.params != null) {
            JsonElement urlElement = requestProviderBean.params.getAsJsonObject().get("url");
            // Covers both an absent key and an explicit JSON null before calling getAsString.
            String url = urlElement == null || urlElement.isJsonNull() ? null : urlElement.getAsString();
            if (!TextUtils.isEmpty(url)) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    // startActivity throws ActivityNotFoundException when no installed app handles
                    // the intent, e.g. a url with an unknown scheme.
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, "跳转浏览器地址出错", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(context, "跳转浏览器地址出错", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
