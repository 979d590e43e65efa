/*
 * Connects requests from a bridged web page to native delegates. handlerWebViewData resolves a
 * delegate from the request's "path", stores it under the request's "identifier", and starts it
 * with the current activity, the request bean, the page callback and this processor. While a
 * delegate is stored, onRequestPermissionsResult and onActivityResult forward results to it. A
 * delegate leaves the map when it reports onCallFinish with its identifier. onCreate registers the
 * processor with JsDataCenter, and onDestroy unregisters it and drops all stored delegates.
 */
package com.valmevio.weblib.webview.core;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.valmevio.basekit.kit.basekit.ActivityManagers;
import com.valmevio.jslibrary.BridgeWebView;
import com.valmevio.jslibrary.JsProcessor;
import com.valmevio.weblib.bean.WebViewCode;
import com.valmevio.weblib.utils.utils;
import com.dortefen.mobile.middle.mis.base.route.Router;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.FakeActivityDelegate;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class MisJsBridgeProcessor implements JsProcessor, DelegateCallBack {
    /**
     * Holds live delegates keyed by request identifier. A second request with the same identifier
     * replaces the earlier delegate in the map.
     */
    public Map<String, FakeActivityDelegate> delegates = new HashMap<>();

    public void onCreate(BridgeWebView webView) {
        JsDataCenter.getInstance().registerJsProcessor(this);
    }

    public void onDestroy() {
        JsDataCenter.getInstance().unRegisterJsProcessor();
        delegates.clear();
    }

    @Override
    public void handlerWebViewData(Context context, final BridgeWebView view, HashMap<String, Object> data, IRequestCallBack requestCallBack) {

        // Both values are cast to String, so a request whose "path" or "identifier" holds another
        // type fails here with ClassCastException.
        String path = (String) data.get("path");
        String id = (String) data.get("identifier");
        // The routed object is cast to FakeActivityDelegate; a null result means no delegate is
        // registered for this path.
        FakeActivityDelegate delegate = (FakeActivityDelegate) Router.build(path).navigation(context);
        if (delegate != null) {
            synchronized (this) {
                // The delegate is stored before onCreate runs. Results or a finish call that
                // arrive during onCreate therefore find it, and the lock on this is reentrant for
                // the same thread.
                delegates.put(id, delegate);
                HashMap<Object, Object> maps = new HashMap<>();
                maps.put("requestBean", utils.buildWith(data));
                // requireNonNull throws NullPointerException when there is no current activity,
                // and by then the delegate has already been stored.
                delegate.onCreate(Objects.requireNonNull(ActivityManagers.Companion.getINSTANCE().getCurrentActivity()), maps, requestCallBack, this);
            }
        } else {
            // WebViewCode.ERROR_CODE tells the page that this bridge method is not available in the
            // running client version.
            requestCallBack.onFail(id, WebViewCode.ERROR_CODE, WebViewCode.MSG,null);
        }
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Every stored delegate gets the result, not only the one that asked. A delegate stays
        // stored until its call finishes, so it still gets a later activity result.
        synchronized (this) {
            // The synchronized wrapper is a view over the same map. Copying its values into a list
            // lets a delegate remove itself through onCallFinish during the loop without
            // disturbing the iteration.
            Map<String, FakeActivityDelegate> synchronizedMap = Collections.synchronizedMap(delegates);
            Collection<FakeActivityDelegate> delegateList = new ArrayList<>(synchronizedMap.values());
            for (FakeActivityDelegate itemDelegate : delegateList) {
                itemDelegate.onRequestPermissionsResult(ActivityManagers.Companion.getINSTANCE().getCurrentActivity(),requestCode, permissions, grantResults);
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A ConcurrentModificationException raised while copying or forwarding ends the forwarding
        // without an error, so delegates not yet reached get nothing.
        try {
            synchronized (this) {
                Map<String, FakeActivityDelegate> synchronizedMap = Collections.synchronizedMap(delegates);
                Collection<FakeActivityDelegate> delegateList = new ArrayList<>(synchronizedMap.values());
                for (FakeActivityDelegate itemDelegate : delegateList) {
                    itemDelegate.onActivityResult(ActivityManagers.Companion.getINSTANCE().getCurrentActivity(), requestCode, resultCode, data);
                }
            }
        } catch (ConcurrentModificationException e) {

        }

    }

    @Override
    public void onCallFinish(String identifier) {
        removeDelegate(identifier);
    }

    /**
     * Null or empty identifiers are ignored. Removing an unknown identifier leaves the map
     * unchanged.
     */
    public final void removeDelegate(String identifier) {
        if (!TextUtils.isEmpty(identifier)) {
            synchronized (this) {
                delegates.remove(identifier);
            }
        }
    }
}
