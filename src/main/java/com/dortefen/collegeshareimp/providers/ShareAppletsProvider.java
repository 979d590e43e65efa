/*
 * Route handler that turns a JSON request into a direct mini-program share. onCreate parses the
 * request params into a ShareProviderBean and passes them to a new ShareDirectServiceImpl for each
 * request. The listener reports success as a map with code 0 and failure as a -1 callback, and it
 * recycles that service on success, failure or cancel. A cancel sends nothing back to the caller.
 */
package com.dortefen.collegeshareimp.providers;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.dortefen.collegeshareapi.interfaces.IShareListener;
import com.dortefen.collegeshareapi.services.IShareService;
import com.dortefen.collegeshareimp.lib.model.ShareProviderBean;
import com.dortefen.collegeshareimp.lib.responsityImpl.ShareDirectServiceImpl;
import com.dortefen.mobile.annotation.Route;
import com.dortefen.mobile.base.common.json.GSonHelper;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import java.util.HashMap;

/**
 * @description: 分享小程序
 */
@Route(path = "college://share/shareApplets")
public class ShareAppletsProvider extends AbsServiceProvider {

    /**
     * Parses the JSON in requestProviderBean.params and starts a direct mini-program share. When params is
     * null nothing is shared and no callback is sent. An activity that is not an AppCompatActivity
     * gets a -1 failure.
     */
    @Nullable
    @Override
    public void onCreate(@NonNull Activity activity, HashMap<Object, Object> data, IRequestCallBack iRequestCallBack, DelegateCallBack delegateCallBack) {
        // requestProviderBean is read only after this base call has run.
        super.onCreate(activity, data, iRequestCallBack, delegateCallBack);
        if (requestProviderBean.params != null) {
            Gson gson = GSonHelper.getGSon();
            // The shared Gson from GSonHelper parses the params; JSON keys that are missing leave
            // the bean's fields at their defaults.
            ShareProviderBean shareProviderBean = gson.fromJson(requestProviderBean.params, ShareProviderBean.class);
            if (activity instanceof AppCompatActivity) {
                shareApplets((AppCompatActivity) activity, shareProviderBean);
            } else {
                callbackFail(-1, "分享失败");
            }
        }
    }

    private void shareApplets(AppCompatActivity activity, ShareProviderBean shareProviderBean) {
        // A new service for each request, held in a final local so the anonymous listener can
        // recycle the same instance.
        final IShareService shareService = new ShareDirectServiceImpl();
        // The arguments follow the interface order (title, description, link, big image, thumb,
        // appId, path), so the url goes before the image fields.
        shareService.shareApplets(activity, shareProviderBean.getTitle(),
                shareProviderBean.getDescription(),
                shareProviderBean.getUrl(),
                shareProviderBean.getImageUrl(),
                shareProviderBean.getThumb(),
                shareProviderBean.getAppId(),
                shareProviderBean.getPath(),
                new IShareListener() {
                    @Override
                    public void shareBegin() {

                    }

                    @Override
                    public void shareSuccess() {
                        // The caller receives code 0 with a message on success.
                        final HashMap<String, Object> result = new HashMap<>();
                        result.put("code", 0);
                        result.put("message", "分享成功");
                        callbackSuccess(result);
                        // As for shareWebpage, the service is released once the caller has WeChat's answer.
                        shareService.recycle();
                    }

                    @Override
                    public void shareFailure() {
                        // Failure reports -1 before the service is released.
                        callbackFail(-1, "分享失败");
                        shareService.recycle();
                    }

                    @Override
                    public void shareCancel() {
                        // Cancel only releases the service; the caller gets no callback at all.
                        shareService.recycle();
                    }
                });
    }

}
