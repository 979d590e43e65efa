/*
 * Serves the select-picture route: onCreate parses a PickConfigBean from the request and shows a
 * bottom sheet offering camera or gallery. A tap checks the matching permission and, once it is
 * granted, asks PickerSelectManagerImpl to open the camera or a multi-select picker using the
 * config's number and crop settings. The picker's result comes back through onActivityResult.
 * There each picked file becomes a PickBean holding its path, name, size and base64 content, and
 * the list is sent back under "images" with code "0". The sheet is kept in a field so finish can
 * dismiss it.
 */
package com.valmevio.imagepickerimpl.providers;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;
import com.valmevio.imagepickerapi.routerpath.ImagePickerServicePath;
import com.valmevio.imagepickerimpl.R;
import com.valmevio.imagepickerimpl.kit.fragments.PickerBottomSheetFragment;
import com.valmevio.imagepickerimpl.lib.model.PickBean;
import com.valmevio.imagepickerimpl.lib.model.PickConfigBean;
import com.valmevio.imagepickerimpl.lib.responsityimpl.PickerSelectManagerImpl;
import com.valmevio.imagepickerimpl.lib.services.IPickerSelectManager;
import com.valmevio.imagepickerimpl.lib.util.ImageBaseUtil;
import com.valmevio.imagepickerimpl.lib.util.ImagePermissionUtil;
import com.valmevio.imagepickerimpl.lib.util.PictureBeanConvert;
import com.dortefen.mobile.annotation.Route;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@Route(path = ImagePickerServicePath.SELECT_PICTURE_PATH)
public class SelectImageProvider extends AbsServiceProvider {
    private Gson gson;
    /**
     * Set by showPickerDialog; it stays null when the activity is not an AppCompatActivity, which
     * finish checks for.
     */
    PickerBottomSheetFragment pickerBottomSheetFragment;
    private PickConfigBean pickConfigBean = null;

    @Override
    public void onCreate(@NonNull Activity activity, HashMap<Object, Object> params, IRequestCallBack requestCallBack, DelegateCallBack delegateCallBack) {
        // getData also performs the base onCreate, but only when params is non-null; with null
        // params the default config is used and the base setup is skipped.
        pickConfigBean = getData(params, requestCallBack, delegateCallBack);
        showPickerDialog(activity, pickConfigBean);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Only these four request codes are handled. Any other code, including REQUEST_USER used
        // by SelectUserImageProvider, gets no callback here.
        if (requestCode == PickerSelectManagerImpl.REQUEST_SINGLE || requestCode == PickerSelectManagerImpl.REQUEST_CAMERA || requestCode == PickerSelectManagerImpl.REQUEST_MULTI|| requestCode == PickerSelectManagerImpl.REQUEST_SINGLE_CROP) {
            if (resultCode == Activity.RESULT_OK) {
                HashMap<String, Object> result = new HashMap<>();
                // PictureSelector reads the list of picked media out of the result intent.
                List<LocalMedia> imageLists = PictureSelector.obtainMultipleResult(data);
                List<PickBean> pictureLists = new ArrayList<>();
                // An OK result with no media still counts as failure, with the same message as a
                // cancelled pick.
                if (imageLists == null || imageLists.size() == 0) {
                    this.callbackFail(-1, "get image failure");
                    return;
                }
                for (LocalMedia localMedia : imageLists) {
                    String path = PictureBeanConvert.getPath(localMedia);
                    StringBuilder imageBaseInfo=new StringBuilder();
                    // For a web caller picking a PNG, the string becomes "data:image/png;base64,"
                    // followed by the encoded bytes, a ready data URI; other platforms get the
                    // bare base64.
                    if(requestProviderBean!=null&&requestProviderBean.platform.equals("web")){
                        imageBaseInfo.append("data:"+localMedia.getMimeType()+";base64,");
                    }
                    imageBaseInfo.append(ImageBaseUtil.imageToBase64(path));
                    pictureLists.add(new PickBean(path, PictureBeanConvert.getFileName(localMedia), localMedia.getSize(), imageBaseInfo.toString()));
                }

                result.put("images", pictureLists);
                // code is the string "0", not a number.
                result.put("code", "0");
                result.put("message", "get image success");
                this.callbackSuccess(result);
            } else {
                this.callbackFail(-1, "get image failure");
            }
        }
    }

    @Override
    protected void finish() {
        super.finish();
        // When the provider finishes, the sheet is dismissed too, if one was shown.
        if (pickerBottomSheetFragment != null)
            pickerBottomSheetFragment.dismissAllowingStateLoss();
    }

    private void showPickerDialog(Activity activity, PickConfigBean pickConfigBean) {
        // With any other activity type no sheet is shown and no callback is sent.
        if (activity instanceof AppCompatActivity) {
            FragmentManager fragmentManager = ((AppCompatActivity) activity).getSupportFragmentManager();
            IPickerSelectManager pickerSelectManager = new PickerSelectManagerImpl();
            pickerBottomSheetFragment = new PickerBottomSheetFragment(new PickerBottomSheetFragment.BottomSheetClickListener() {
                @Override
                public void onClick(@NotNull View v) {
                    // The camera path passes true to the permission check and the gallery path
                    // passes false; a denial on either fails with "权限拒绝".
                    if (v.getId() == R.id.ip_tv_camera) {
                        ImagePermissionUtil.checkImagePermission(activity, true, new ImagePermissionUtil.PermissionListener() {
                            @Override
                            public void granted() {
                                pickerSelectManager.openCamera(activity, pickConfigBean.getCrop());
                            }

                            @Override
                            public void deny() {
                                callbackFail(-1, "权限拒绝");
                            }
                        });
                    } else if (v.getId() == R.id.ip_tv_gallery) {
                        ImagePermissionUtil.checkImagePermission(activity, false, new ImagePermissionUtil.PermissionListener() {
                            @Override
                            public void granted() {
                                pickerSelectManager.multiSelect(activity, pickConfigBean.getNumber(), pickConfigBean.getCrop());
                            }

                            @Override
                            public void deny() {
                                callbackFail(-1, "权限拒绝");
                            }
                        });

                    }
                    // Runs after any click, including views other than the two options, so the
                    // sheet closes once the permission check has been started.
                    pickerBottomSheetFragment.dismiss();
                }
            });
            pickerBottomSheetFragment.show(fragmentManager, pickerBottomSheetFragment.getClass().getSimpleName());
        }
    }

    private PickConfigBean getData(HashMap<Object, Object> params, IRequestCallBack requestCallBack, DelegateCallBack delegateCallBack) {
        // Built once per provider instance and reused on later calls.
        if (gson == null) {
            gson = new GsonBuilder().serializeNulls().create();
        }
        PickConfigBean param;
        if (params == null) {
            // With no params at all, a default PickConfigBean(1, false) is used instead of
            // parsing.
            param = new PickConfigBean(1, false);
        } else {
            super.onCreate(activity, params, requestCallBack, delegateCallBack);
            // Deserialises the request's JSON params into the config that the sheet's camera and
            // gallery actions read.
            param = gson.fromJson(requestProviderBean.params, PickConfigBean.class);
        }
        return param;
    }
}
