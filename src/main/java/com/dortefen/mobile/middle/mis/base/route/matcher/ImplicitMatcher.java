/*
 * Implicit matcher that ignores the mapping URI and accepts any non-web URI that some installed
 * activity can open with ACTION_VIEW, copying its query parameters into the request.
 */
package com.dortefen.mobile.middle.mis.base.route.matcher;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.dortefen.mobile.middle.mis.base.route.RouteRequest;

/**
 * 隐试匹配
 */

public class ImplicitMatcher extends AbsImplicitMatcher {

    @Override
    public boolean match(Context context, Uri targetURI, @Nullable String mappingURI, RouteRequest routeRequest) {
        //暗码匹配http开头的URI不认为是暗码
        if (targetURI.toString().toLowerCase().startsWith("http://")
                || targetURI.toString().toLowerCase().startsWith("https://")) {
            return false;
        }

        final Intent intent = new Intent(Intent.ACTION_VIEW, targetURI);
        // MATCH_DEFAULT_ONLY keeps only activities in the default category, which a plain
        // startActivity call needs.
        final ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // 判断目标Uri是否可以被Native解析
        if (resolveInfo != null) {
            //解析k:v
            if (targetURI.getQuery() != null) {
                parseQuery(targetURI, routeRequest);
            }
            return true;
        }
        return false;
    }
}
