/*
 * Route handler that shares a web page directly, with no chooser. onCreate turns the params into a
 * string, parses it into a ShareProviderBean, and either starts the share or reports -1 when the
 * url is empty. share gives a URL-decoded title and description to a local ShareDirectServiceImpl.
 * The listener recycles that service on success, failure and cancel, and reports back only on
 * success and failure.
 */
package com.dortefen.collegeshareimp.providers;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonElement;
import com.valmevio.utilimpl.lib.utils.GsonUtil;
import com.dortefen.collegeshareapi.interfaces.IShareListener;
import com.dortefen.collegeshareapi.services.IShareService;
import com.dortefen.collegeshareimp.lib.model.ShareProviderBean;
import com.dortefen.collegeshareimp.lib.responsityImpl.ShareDirectServiceImpl;
import com.dortefen.mobile.annotation.Route;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import java.net.URLDecoder;
import java.util.HashMap;

/**
 * desc   : 分享网页，直接分享
 */
@Route(path = "college://share/shareWebpage")
public class ShareUrlProvider extends AbsServiceProvider {

    @Nullable
    @Override
    public void onCreate(@NonNull final Activity activity, HashMap<Object, Object> param, IRequestCallBack iRequestCallBack, DelegateCallBack delegateCallBack) {
        super.onCreate(activity, param, iRequestCallBack, delegateCallBack);
        JsonElement params = requestProviderBean.params;
        if (params != null) {
            // The params element is written back to a JSON string and parsed with GsonUtil's Gson
            // instead of the JsonElement being passed on.
            ShareProviderBean shareProviderBean = GsonUtil.Companion.getGson().fromJson(params.toString(), ShareProviderBean.class);
            if (!TextUtils.isEmpty(shareProviderBean.getUrl())) {
                share(activity, shareProviderBean);
            } else {
                // An empty url is reported as a failure, so the caller always gets an answer when
                // params is present.
                callbackFail(-1, "当前分享内容地址为空");
            }
        }

    }

    private void share(final Activity activity, ShareProviderBean data) {
        // Only the listener below holds this service, so it alone can recycle it; finish has no
        // reference to it.
        final IShareService shareService = new ShareDirectServiceImpl();
        // Decoding works as in openShare: "%E4%BD%A0+x" becomes the decoded character followed by
        // " x", because '+' turns into a space.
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
                        callbackSuccess(result);
                        // The service is released only after the caller has been told the result.
                        // Cancel does not report.
                        shareService.recycle();
                    }

                    @Override
                    public void shareFailure() {
                        // Failure reports -1, then releases the service.
                        callbackFail(-1, "分享失败");
                        shareService.recycle();
                    }

                    @Override
                    public void shareCancel() {
                        // Cancel only releases the service.
                        shareService.recycle();
                    }
                });
    }

    @Override
    protected void finish() {
        // Only the base finish runs here, because the listener callbacks already release the
        // service.
        super.finish();
    }

}
