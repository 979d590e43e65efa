/*
 * A modal, non-cancelable dialog that shows the loading layout and starts or stops its animation
 * together with the window.
 */
package com.dortefen.rn.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dortefen.rn.R;

public class WubaRNLoadingDialog extends Dialog {
    private Context context;
    WubaRNNativeLoadingLayout loadingLayout;
    private Activity activity;
    /**
     * context must be an Activity, or the cast throws ClassCastException. The Activity is kept so
     * show can check isFinishing.
     */
    public WubaRNLoadingDialog(Context context) {
        super(context, R.style.WubaRNRequestDialog);
        this.context = context;
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(false);
        activity=(Activity)this.context;
        inflateContent(context);
    }
    
    @Override
    public void show() {
        // Nothing is shown for a finishing Activity. Making the layout visible before super.show
        // starts its animation.
        if (null == activity || activity.isFinishing()) {
            return;
        }
        loadingLayout.setVisibility(View.VISIBLE);
        super.show();
        
    }
    
    @Override
    public void dismiss() {
        // Still runs while the Activity is finishing, so the window is removed and the spinner stopped.
        if (null == activity) {
            return;
        }
        super.dismiss();
        loadingLayout.setVisibility(View.GONE);
    }
    private void inflateContent(Context context) {
        LayoutInflater inflater=LayoutInflater.from(context);
        View contentView=inflater.inflate(R.layout.wubarn_request_dialog, null);
        this.addContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Looked up after addContentView, so the inflated layout must contain this id as a
        // WubaRNNativeLoadingLayout.
        loadingLayout=findViewById(R.id.loading_dialog_content_layout);
        
    }

}
