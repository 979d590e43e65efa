/*
 * Serves the circle-picture route. onCreate runs the base setup and checks the gallery-side
 * permission (the false flag). Once permission is granted, it starts PickerSelectManagerImpl's
 * single user-image picker; a denial fails with "权限拒绝". The result returns through
 * onActivityResult under request code REQUEST_USER. There each picked file becomes a PickBean of
 * path, name and size, with no base64 content, sent back under "images" with code "0" and a
 * success message. A result other than RESULT_OK, or an empty selection, fails with -1.
 */
package com.valmevio.imagepickerimpl.providers;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;
import com.valmevio.imagepickerapi.routerpath.ImagePickerServicePath;
import com.valmevio.imagepickerimpl.lib.model.PickBean;
import com.valmevio.imagepickerimpl.lib.responsityimpl.PickerSelectManagerImpl;
import com.valmevio.imagepickerimpl.lib.services.IPickerSelectManager;
import com.valmevio.imagepickerimpl.lib.util.ImagePermissionUtil;
import com.valmevio.imagepickerimpl.lib.util.PictureBeanConvert;
import com.dortefen.mobile.annotation.Route;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@Route(path = ImagePickerServicePath.SELECT_CIRCLE_PICTURE_PATH)
public class SelectUserImageProvider extends AbsServiceProvider {

    @Nullable
    @Override
    public void onCreate(@NonNull Activity activity, HashMap<Object, Object> params, IRequestCallBack requestCallBack, DelegateCallBack delegateCallBack) {
        super.onCreate(activity,params,requestCallBack,delegateCallBack);
        IPickerSelectManager pickerSelectManager = new PickerSelectManagerImpl();
        ImagePermissionUtil.checkImagePermission(activity, false, new ImagePermissionUtil.PermissionListener() {
            @Override
            public void granted() {
                pickerSelectManager.singleUserSelect(activity);
            }

            @Override
            public void deny() {
                callbackFail(-1, "权限拒绝");
            }
        });
    }

    @Nullable
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // The base handler runs first for every request code, before this class filters on its
        // own.
        super.onActivityResult(activity,requestCode,resultCode, data);
        // Only request code REQUEST_USER is handled. The codes used by SelectImageProvider are
        // ignored here.
        if(requestCode==PickerSelectManagerImpl.REQUEST_USER){
            if (resultCode == Activity.RESULT_OK) {
                HashMap<String, Object> result = new HashMap<>();
                List<LocalMedia> imageLists = PictureSelector.obtainMultipleResult(data);
                List<PickBean> pictureLists = new ArrayList<>();
                // An OK result carrying no media still fails.
                if (imageLists == null || imageLists.size() == 0) {
                    this.callbackFail(-1, "get image failure");
                    return;
                }
                for (LocalMedia localMedia : imageLists) {
                    // The name comes from LocalMedia.getFileName directly, whereas
                    // SelectImageProvider derives it through PictureBeanConvert.
                    pictureLists.add(new PickBean(PictureBeanConvert.getPath(localMedia), localMedia.getFileName(), localMedia.getSize()));
                }

                result.put("images", pictureLists);
                result.put("code", "0");
                result.put("message", "get image success");
                this.callbackSuccess(result);
            } else {
                // A cancelled picker, or any result code other than RESULT_OK, ends the request
                // here with a failure.
                this.callbackFail(-1, "get image failure");
            }
        }
    }
}
