/*
 * Serves the gallery route by passing the request's params, as JSON text, to ImagePreviewActivity.
 * The text goes under the key "imageLists" inside a Bundle stored as the "imageExtra" extra.
 * Params that print as "{}" fail with -1 before anything starts, and so does an intent that no
 * activity can handle. A successful launch sends no callback from this class.
 */
package com.valmevio.imagepickerimpl.providers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.valmevio.imagepickerapi.routerpath.ImagePickerServicePath;
import com.valmevio.imagepickerimpl.kit.activities.ImagePreviewActivity;
import com.dortefen.mobile.annotation.Route;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import java.util.HashMap;

@Route(path = ImagePickerServicePath.OPEN_IMAGE_GALLERY_PATH)
public class ImageGalleryProvider extends AbsServiceProvider {
    private Gson gson;
    @Nullable
    @Override
    public void onCreate(@NonNull Activity activity, HashMap<Object, Object> params, IRequestCallBack requestCallBack, DelegateCallBack delegateCallBack) {
        super.onCreate(activity,params,requestCallBack,delegateCallBack);
        Intent intent = new Intent(activity, ImagePreviewActivity.class);
        Bundle extra = new Bundle();
        // Only the exact text "{}" is rejected; an empty array "[]" or an object with unrelated
        // keys is still forwarded.
        if (requestProviderBean.params.toString().equals("{}")) {
            this.callbackFail(-1, "don have correct list");
            return;
        }
         extra.putString("imageLists", requestProviderBean.params.toString());
        intent.putExtra("imageExtra",extra);
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
          activity.startActivity(intent);
        } else {
            this.callbackFail(-1, "not match activity");
        }
    }
}
