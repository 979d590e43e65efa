/*
 * Serves the base64-save route. It reads an "image64" string from the request's JSON params and
 * hands it, with the activity, to PictureSaveUtil to write into the gallery. It answers through
 * the base class callbacks. Missing params or a missing key fail with -1 and "参数错误", a false
 * return from the save fails with "保存失败", and success returns an empty map.
 */
package com.valmevio.imagepickerimpl.providers;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.valmevio.imagepickerapi.routerpath.ImagePickerServicePath;
import com.valmevio.imagepickerimpl.lib.util.PictureSaveUtil;
import com.dortefen.mobile.annotation.Route;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import java.util.HashMap;

@Route(path = ImagePickerServicePath.SAVE_BASE64_IMAGE_PATH)
public class ImageBase64SaveProvider extends AbsServiceProvider{
    @Override
    public void onCreate(@NonNull Activity activity, HashMap<Object, Object> params, IRequestCallBack requestCallBack, DelegateCallBack delegateCallBack) {
        super.onCreate(activity,params,requestCallBack,delegateCallBack);
        if(requestProviderBean==null||requestProviderBean.params==null){
            this.callbackFail(-1,"参数错误");
        }else{
            // A params object without an "image64" key yields null here; getAsJsonObject requires
            // params to be a JSON object.
            String base64Image=requestProviderBean.params.getAsJsonObject().has("image64")?requestProviderBean.params.getAsJsonObject().get("image64").getAsString():null;
            if(base64Image==null){
                this.callbackFail(-1,"参数错误");
                return;
            }
            boolean isSuccess=PictureSaveUtil.Companion.saveImage64ToGallery(activity,base64Image);
            if(isSuccess){
                this.callbackSuccess(new HashMap<String, Object>());
            }else{
                this.callbackFail(-1,"保存失败");
            }
        }
    }
}
