package com.valmevio.collegernimpl.provider;

import android.app.Activity;
import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.valmevio.collegernimpl.kit.listener.ActivityDestroyListener;
import com.valmevio.collegernimpl.lib.model.CollegeDialogBean;
import com.dortefen.mobile.annotation.Route;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import java.util.HashMap;

@Route(path = "college://rn/Dialog")
public class CollegeDialogProvider extends AbsServiceProvider implements ActivityDestroyListener {

    /**
     * Reused across calls. It stays null until the first request that is not skipped and is reset
     * to null by onActivityDestroy.
     */
    private SweetAlertDialog sweetAlertDialog;
    /**
     * Built lazily once per instance. serializeNulls only affects Gson output, so it changes
     * nothing in the fromJson call below.
     */
    private Gson gson;

    @Nullable
    @Override
    public void onCreate(@NonNull Activity activity, HashMap<Object, Object> map, IRequestCallBack requestCallBack, DelegateCallBack delegateCallBack) {
        super.onCreate(activity, map, requestCallBack, delegateCallBack);
        if (gson == null) {
            gson = new GsonBuilder().serializeNulls().create();
        }
        // requestProviderBean is filled by super.onCreate, so this parse must come after that
        // call, and params must hold JSON that matches CollegeDialogBean.
        CollegeDialogBean collegeDialogBean = gson.fromJson(requestProviderBean.params,CollegeDialogBean.class);
        // A "hide" before any dialog exists returns at once, with no dialog created and no
        // callback sent. cmd must be non-null here because equals is called on it.
        if (collegeDialogBean.cmd.equals("hide") && sweetAlertDialog == null) {
            return ;
        }

        // The order matters: createDialog guarantees a non-null dialog for the config steps, and
        // visibility is applied last so the dialog appears with its final content.
        createDialog(activity, collegeDialogBean);
        configProgressDialog(collegeDialogBean);
        configTipDialog(collegeDialogBean);
        configNormalDialog(collegeDialogBean);
        controlDialogVisible(collegeDialogBean);
    }

    /**
     * Type 7 builds a two-button dialog. It switches to NORMAL_TYPE, fills in the title, content
     * and both button texts, and wires confirm to code 0 and cancel to code -1. Each button
     * dismisses the dialog after reporting.
     */
    private void configNormalDialog(CollegeDialogBean collegeDialogBean) {
        if (collegeDialogBean.type == 7) {
            sweetAlertDialog.changeAlertType(SweetAlertDialog.NORMAL_TYPE);
            sweetAlertDialog.setTitleText(collegeDialogBean.getTitle());
            sweetAlertDialog.setContentText(collegeDialogBean.content);
            sweetAlertDialog.setCanceledOnTouchOutside(collegeDialogBean.cancel);
            sweetAlertDialog.setConfirmText(collegeDialogBean.getConfirmText());
            sweetAlertDialog.setCancelText(collegeDialogBean.getCancelText());
            sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    HashMap<Object, Object> hashMap = new HashMap<>();
                    hashMap.put("code",0);
                    hashMap.put("message","确认");
                    callbackSuccess(hashMap);
                    sweetAlertDialog.dismissWithAnimation();
                }
            });

            // Cancel is also reported through callbackSuccess, and only code -1 tells it apart
            // from confirm.
            sweetAlertDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    HashMap<Object, Object> hashMap = new HashMap<>();
                    hashMap.put("code",-1);
                    hashMap.put("message","取消");
                    callbackSuccess(hashMap);
                    sweetAlertDialog.dismissWithAnimation();
                }
            });
        }
    }

    /**
     * Type 6 is a single-button tip. It matches type 7 except that no cancel text or cancel
     * listener is set here, so only confirm reports, with code 0.
     */
    private void configTipDialog(CollegeDialogBean collegeDialogBean) {
        if (collegeDialogBean.type == 6) {
            sweetAlertDialog.changeAlertType(SweetAlertDialog.NORMAL_TYPE);
            sweetAlertDialog.setTitleText(collegeDialogBean.getTitle());
            sweetAlertDialog.setContentText(collegeDialogBean.content);
            sweetAlertDialog.setCanceledOnTouchOutside(collegeDialogBean.cancel);
            sweetAlertDialog.setConfirmText(collegeDialogBean.getConfirmText());

            sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    HashMap<Object, Object> hashMap = new HashMap<>();
                    hashMap.put("code",0);
                    hashMap.put("message","确认");
                    callbackSuccess(hashMap);
                    sweetAlertDialog.dismissWithAnimation();
                }
            });
        }
    }

    /**
     * Only the progress type touches the spinner. color must be a string Color.parseColor accepts,
     * such as "#FF0000", or parseColor throws IllegalArgumentException.
     */
    private void configProgressDialog(CollegeDialogBean collegeDialogBean) {
        if (collegeDialogBean.type == SweetAlertDialog.PROGRESS_TYPE) {
            sweetAlertDialog.setTitleText(collegeDialogBean.getTitle());
            sweetAlertDialog.setCanceledOnTouchOutside(collegeDialogBean.cancel);
            sweetAlertDialog.getProgressHelper().setBarColor(Color.parseColor(collegeDialogBean.color));
        }
    }

    /**
     * The first request constructs the dialog with the requested type, and later ones reuse it and
     * switch its type in place. The dialog therefore stays bound to the activity from the first
     * request.
     */
    private void createDialog(@NonNull Activity activity, CollegeDialogBean collegeDialogBean) {
        if (sweetAlertDialog == null) {
            sweetAlertDialog = new SweetAlertDialog(activity, collegeDialogBean.type);
        } else {
            sweetAlertDialog.changeAlertType(collegeDialogBean.type);
        }
    }

    /**
     * Any cmd other than "show" or "hide" leaves visibility unchanged, though the configuration
     * above has still been applied.
     */
    private void controlDialogVisible(CollegeDialogBean collegeDialogBean) {
        if (collegeDialogBean.cmd.equals("show")) {
            sweetAlertDialog.show();
        }
        if (collegeDialogBean.cmd.equals("hide")) {
            sweetAlertDialog.dismissWithAnimation();
        }
    }

    /**
     * Releases the dialog before the base class finishes the provider.
     */
    @Override
    protected void finish() {
        onActivityDestroy();
        super.finish();
    }

    @Override
    public void onActivityDestroy() {
        // The dialog is dismissed if showing, then the reference is dropped.
        if (sweetAlertDialog != null) {
            if (sweetAlertDialog.isShowing()) {
                sweetAlertDialog.dismiss();
            }
            sweetAlertDialog = null;
        }
    }
}
