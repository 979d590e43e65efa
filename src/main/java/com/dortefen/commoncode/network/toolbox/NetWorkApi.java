/*
 * Builds a network stack and runs each request on the calling thread. The constructor wires an
 * HTTP stack into a BasicNetwork with the common header, using OkHttpStack when none is given. It
 * then opens a disk cache under the app cache directory and hands both the network and the cache
 * to a RequestDispather. Each request call sets caching and a retry policy on the request, then
 * asks the dispatcher to answer it from the cache or from the network.
 */
package com.dortefen.commoncode.network.toolbox;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dortefen.commoncode.network.DefaultRetryPolicy;
import com.dortefen.commoncode.network.Network;
import com.dortefen.commoncode.network.NetworkHook;
import com.dortefen.commoncode.network.Request;
import com.dortefen.commoncode.network.RequestDispather;
import com.dortefen.commoncode.network.VolleyError;
import com.dortefen.commoncode.network.rx.engine.volley.OkHttpStack;

import java.io.File;

/**
 * 网络访问的入口
 */
public class NetWorkApi {
    private static final String DEFAULT_CACHE_DIR = "volley";
	private final Network           network;
	private final DiskBasedCache    diskCache;
	@SuppressWarnings("unused")
	private final Context           context;
	/**
	 * Defaults for the request overloads that take no timeout or retry count: 30000 ms and 1
	 * retry.
	 */
	private final int               timeoutMs = 30000;
	private final int               retryTimes = 1;
	/**默认的消息调度器*/
	private final RequestDispather  dispatcher;
	/**
	 * 默认构造方法
	 * @param context
	 * @param stack
	 * @param commonHeader
	 */
	public NetWorkApi(Context context, HttpStack stack,int diskCacheSize,ICommonHeader commonHeader,String cacheSubdir) {
        this.context = context;
        try {
            String packageName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            String userAgent = packageName + "/" + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        if(stack==null){
        	stack=new OkHttpStack();
        }
        //发送和请求的实现，参数为http协议栈的实现，默认使用OkHttpStack实现
        network = new BasicNetwork(stack,commonHeader);
        // Relative to context.getCacheDir(), so the two-argument constructor stores the cache
        // under the volley subdirectory.
        File cacheDir = new File(context.getCacheDir(),cacheSubdir);
        //缓存的实现
        diskCache = new DiskBasedCache(cacheDir, diskCacheSize);
        // Runs before the dispatcher is given the cache.
        diskCache.initialize();
        //请求的分发调度器
        dispatcher = new RequestDispather(diskCache, network);
        //网络请求全称拦截初始化
        NetworkHook.init(context);
	}
	
	/*******	使用默认的协议栈
	 * @param context
	 */
	public NetWorkApi(Context context,ICommonHeader reqHeader,String cacheSubdir) {
        // A null stack selects OkHttpStack, and the disk cache size is passed as -1.
        this(context,null,-1,reqHeader,cacheSubdir);
	}
	
	/*******	使用默认的协议栈
	 * @param context
	 */
	public NetWorkApi(Context context,ICommonHeader reqHeader) {
        this(context,null,-1,reqHeader,DEFAULT_CACHE_DIR);
	}
	
	/**
	 * 发起网络请求，有调用者线程来执行方法，成功则返回结果bean，否则抛出VolleyError
	 * @param request 请求对象
	 * @return
	 * @throws VolleyError
	 */
	public Object request(Request request) throws VolleyError {
		return request(request,this.timeoutMs,false,this.retryTimes);
	}
	
	/**
	 * 发起网络请求，有调用者线程来执行方法，成功则返回结果bean，否则抛出VolleyError
	 * @param request 请求对象
	 * @return
	 * @throws VolleyError
	 */
	public Object request(Request request,boolean isUseCache) throws VolleyError {
		return request(request,this.timeoutMs,isUseCache,this.retryTimes);
	}
	
	/**
	 * 发起网络请求，有调用者线程来执行方法，成功则返回结果bean，否则抛出VolleyError
	 * @param request 请求对象
	 * @return
	 * @throws VolleyError
	 */
	public Object request(Request request,int timeoutMs,boolean isUseCache,int retryTimes) throws VolleyError {
		// The flag is stored on the request first, so the branch below reads back the value set
		// from isUseCache.
		request.setShouldCache(isUseCache);
		// The backoff multiplier is fixed at 1.0F; the timeout and retry count come from the
		// arguments.
		request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs,retryTimes,1.0F));
		if(request.shouldCache()){
			return dispatcher.getByCache(request);
		}else{
			return dispatcher.getByNet(request);
		}
	}
	
	
}
