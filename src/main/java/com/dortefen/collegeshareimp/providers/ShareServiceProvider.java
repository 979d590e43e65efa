/*
 * Route handler that opens the share-choosing dialog for a web link. onCreate parses the params
 * into a ShareProviderBean and calls share only when the url is non-empty; otherwise it does
 * nothing and sends no callback. share keeps a ShareDialogChooseServiceImp in a field and calls
 * shareUrl with a URL-decoded title and description. The listener never recycles; the stored
 * service is released in finish.
 */
package com.dortefen.collegeshareimp.providers;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.dortefen.collegeshareapi.interfaces.IShareListener;
import com.dortefen.collegeshareapi.services.IShareService;
import com.dortefen.collegeshareimp.lib.model.ShareProviderBean;
import com.dortefen.collegeshareimp.lib.responsityImpl.ShareDialogChooseServiceImp;
import com.dortefen.mobile.annotation.Route;
import com.dortefen.mobile.base.common.json.GSonHelper;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import java.net.URLDecoder;
import java.util.HashMap;

/**
 * desc   :  分享
 */
@Route(path = "college://share/openShare")
public class ShareServiceProvider extends AbsServiceProvider {


    /**
     * Stays null until share runs; finish reads this field to release the dialog service.
     */
    private IShareService shareService;

    @Nullable
    @Override
    public void onCreate(@NonNull final Activity activity, HashMap<Object, Object> param, IRequestCallBack iRequestCallBack, DelegateCallBack delegateCallBack) {
        super.onCreate(activity, param, iRequestCallBack, delegateCallBack);
        if (requestProviderBean.params != null) {
            Gson gson = GSonHelper.getGSon();
            ShareProviderBean shareProviderBean = gson.fromJson(requestProviderBean.params, ShareProviderBean.class);
            // A null or empty url shows nothing and sends no callback.
            if (!TextUtils.isEmpty(shareProviderBean.getUrl())) {
                share(activity, shareProviderBean);
            }
        }
    }

    private void share(final Activity activity, ShareProviderBean data) {
        shareService = new ShareDialogChooseServiceImp();
        // The one-argument URLDecoder.decode turns '+' into a space and %XX escapes into
        // characters, so "a%20b+c" becomes "a b c"; the image, thumb and link values are passed
        // unchanged.
        shareService.shareUrl((AppCompatActivity) activity, URLDecoder.decode(data.getTitle()),
                URLDecoder.decode(data.getDescription()),
                data.getImageUrl(),
                data.getThumb(), data.getUrl(), new IShareListener() {
                    @Override
                    public void shareBegin() {

                    }

                    @Override
                    public void shareSuccess() {
                        final HashMap<String, Object> result = new HashMap<>();
                        result.put("code", 0);
                        result.put("message", "分享成功");
                        // Success returns code 0 and a message to the caller.
                        callbackSuccess(result);
                    }

                    @Override
                    public void shareFailure() {
                        // Failure reports -1.
                        callbackFail(-1, "分享失败");
                    }

                    // Cancel sends nothing to the caller, and the service stays alive until
                    // finish.
                    @Override
                    public void shareCancel() {

                    }
                });
    }

    @Override
    protected void finish() {
        // The check skips recycling when share never ran, for example when the url was empty;
        // otherwise the fragment and ShareProxy are released.
        if (null != shareService) {
            shareService.recycle();
        }
        super.finish();
    }
}
