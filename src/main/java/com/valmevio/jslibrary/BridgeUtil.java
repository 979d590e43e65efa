package com.valmevio.jslibrary;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * @Description: JS交互工具：注入本地 bridge 脚本，解析页面发来的 college:// 地址
 */
public class BridgeUtil {

    /**
     * 当前页面是否已注入 bridge 脚本，跨域或新页面时重置
     */
    public static boolean IS_LOAD = false;

    /**
     * 网络是否可用
     */
    public static boolean checkNetwork(Context context) {
        // A missing connectivity service and the lack of an active network both count as offline.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * 把 assets 里的 js 文件注入页面
     */
    public static void webViewLoadLocalJs(WebView view, String path) {
        String jsContent = assetFile2Str(view.getContext(), path);
        if (!TextUtils.isEmpty(jsContent)) {
            // The whole script runs as one javascript: URL, which is why assetFile2Str joins it
            // into a single line.
            view.loadUrl("javascript:" + jsContent);
        }
    }

    public static String assetFile2Str(Context c, String urlStr) {
        InputStream in = null;
        try {
            in = c.getAssets().open(urlStr);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // 去掉单行注释，脚本被拼成一行注入
                if (!line.matches("^\\s*//.*")) {
                    sb.append(line);
                }
            }
            return sb.toString();
        } catch (IOException e) {
            Log.d(JSConstant.TAG, "load local js file error " + urlStr);
            // Returns null for a missing asset, and webViewLoadLocalJs then skips it just as it
            // skips an empty script.
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * 解析 college://target/action?identifier=xx&data=json 形式的地址，
     * 得到与 JS 接口 postMessage 相同的请求数据：path、identifier、data、platform
     */
    public static HashMap<String, Object> getDataFromReturnUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Uri uri = Uri.parse(url);
        if (TextUtils.isEmpty(uri.getScheme()) || TextUtils.isEmpty(uri.getHost())) {
            return null;
        }
        String path = uri.getScheme() + "://" + uri.getHost() + (uri.getPath() == null ? "" : uri.getPath());
        HashMap<String, Object> map = new HashMap<>();
        map.put("path", path);
        // Missing parameters are stored as null values; they are not left out of the map.
        map.put("identifier", uri.getQueryParameter("identifier"));
        map.put("data", uri.getQueryParameter("data"));
        map.put("platform", "web");
        return map;
    }
}
