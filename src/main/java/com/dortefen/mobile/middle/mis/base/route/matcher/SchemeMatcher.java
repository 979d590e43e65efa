/*
 * Explicit matcher that compares the request URI with a mapping URI part by part: scheme, then
 * authority, then path with leading and trailing slashes ignored. On a match, any query is parsed
 * into the route request.
 */
package com.dortefen.mobile.middle.mis.base.route.matcher;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.dortefen.mobile.middle.mis.base.route.RouteRequest;

public class SchemeMatcher extends AbsExplicitMatcher {

    @Override
    public boolean match(final Context context, final Uri uri, @Nullable String mappingURI, RouteRequest routeRequest) {
        //参数校验
        if (isEmpty(mappingURI)) {
            return false;
        }

        final Uri supportURI = Uri.parse(mappingURI);

        //两者都为绝对Uri时 scheme须一致
        if (!(supportURI.isAbsolute() && uri.isAbsolute()) || TextUtils.equals(uri.getScheme(), supportURI.getScheme())) {
            if (TextUtils.equals(uri.getAuthority(), supportURI.getAuthority())) {
                if (!trimSlashes(uri.getPath()).equals(trimSlashes(supportURI.getPath()))) {
                    return false;
                }

                //当query不为空进一步进行处理传递的参数信息
                if (uri.getQuery() != null) {
                    parseQuery(uri, routeRequest);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * 去路径前的和后的"/"
     *
     * @param path 输入的路径
     * @return 格式化后的路径
     */
    private String trimSlashes(String path) {
        // Strips one slash per call and recurses, so "//a/b/" becomes "/a/b/", then "a/b/", then
        // "a/b"; inner slashes stay.
        if (path.startsWith("/")) {
            return trimSlashes(path.substring(1));
        } else if (path.endsWith("/")) {
            return trimSlashes(path.substring(0, path.length() - 1));
        }
        return path;
    }

}
