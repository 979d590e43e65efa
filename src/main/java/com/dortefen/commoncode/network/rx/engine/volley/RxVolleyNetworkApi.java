/*
 * Builds a Volley-style pipeline: a BasicNetwork over the given stack (or a new OkHttpStack), a
 * disk cache in a subfolder of the app cache directory, and an RxRequestDispather joining the two.
 * request then sends each Request either through the cache path or straight to the network,
 * depending on its shouldCache flag.
 */
package com.dortefen.commoncode.network.rx.engine.volley;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.dortefen.commoncode.network.Network;
import com.dortefen.commoncode.network.NetworkHook;
import com.dortefen.commoncode.network.Request;
import com.dortefen.commoncode.network.VolleyError;
import com.dortefen.commoncode.network.toolbox.BasicNetwork;
import com.dortefen.commoncode.network.toolbox.DiskBasedCache;
import com.dortefen.commoncode.network.toolbox.HttpStack;
import com.dortefen.commoncode.network.toolbox.ICommonHeader;

import java.io.File;

public class RxVolleyNetworkApi {
    private static final String defaultCacheDir = "volley";
    private final DiskBasedCache diskCache;
    private final Network network;
    private final RxRequestDispather dispatcher;
    private final Context context;

    public RxVolleyNetworkApi(Context context, HttpStack stack, int diskCacheSize, ICommonHeader header, String cacheDir) {
        this.context = context;
        try {
            String packageName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            String userAgent = packageName + "/" + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // A null stack falls back to an OkHttpStack, so the short constructors, which pass null,
        // use OkHttp.
        if (stack == null) {
            stack = new OkHttpStack();
        }
        Network network = new BasicNetwork(stack, header);
        this.network = network;

        // A null or empty cacheDir falls back to the "volley" subfolder.
        if (TextUtils.isEmpty(cacheDir))
            cacheDir = defaultCacheDir;
        File cacheLoc = new File(context.getCacheDir(), cacheDir);
        this.diskCache = new DiskBasedCache(cacheLoc, diskCacheSize);
        this.diskCache.initialize();
        this.dispatcher = new RxRequestDispather(diskCache, network);
        // The dispatcher's getByNet asks NetworkHook for connectivity before every request, so
        // NetworkHook must be initialised here before the first request.
        NetworkHook.init(this.context);
    }

    public RxVolleyNetworkApi(Context context, ICommonHeader header, String cacheDir) {
        // Both short constructors pass -1 as the disk cache size.
        this(context, null, -1, header, cacheDir);
    }

    public RxVolleyNetworkApi(Context context, ICommonHeader header) {
        this(context, null, -1, header, "volley");
    }

    /**
     * On the cache path the dispatcher may return a cached result or fall through to the network.
     * Both paths return null when the request is canceled or gets a not-modified response after a
     * delivery, and they throw VolleyError on failure.
     */
    public <T> T request(Request<T> request) throws VolleyError {
        T response;
        if (request.shouldCache()) {
            response = dispatcher.getByCache(request);
        } else {
            response = dispatcher.getByNet(request);
        }
        return response;
    }
}
