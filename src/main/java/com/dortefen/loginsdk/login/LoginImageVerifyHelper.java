/*
 * Shows a dialog with a server image code and hands the typed code back to a listener. Each
 * showImageCode closes an earlier dialog, makes a fresh random key, loads the image for that key
 * from the valid code URL and shows an input and a confirm button. Confirm with a non-empty code
 * closes the dialog and passes code and key to onImageCodeConfirm, and a cancel of the dialog
 * calls onCancel(null). dismiss stops the image load and closes the dialog, and it is called on
 * each path that replaces or closes it.
 */
package com.dortefen.loginsdk.login;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dortefen.loginsdk.model.SliderCodeReqBean;
import com.dortefen.loginsdk.network.HttpRequestManager;
import com.dortefen.loginsdk.network.LoginUrls;
import com.dortefen.loginsdk.task.callback.ICallback;

import java.util.UUID;

import okhttp3.Call;

/**
 * The image code dialog the passport may ask for before it sends a code or accepts a login: shows
 * the image for a fresh key, and hands the typed code and the key to the presenter's listener,
 * which repeats its request with them.
 */
public class LoginImageVerifyHelper {

    public interface OnBtnClickListener {
        void onImageCodeConfirm(String vCodeInput, String vCodeKey, Object object);

        void onBack();

        void onCancel(Object object);

        void onSliderResult(int type, SliderCodeReqBean res);
    }

    /**
     * Read when the user acts, so it can be set after the dialog is shown.
     */
    private OnBtnClickListener listener;
    private Dialog dialog;
    /**
     * The image load in flight, kept so dismiss can cancel it.
     */
    private Call imageCall;

    public void setOnBtnClickListener(OnBtnClickListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing for a null or finishing activity, because a dialog cannot be shown there.
     */
    public void showImageCode(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        dismiss();
        // The same key goes into the image URL and into the confirm callback, so the server can
        // match the typed code to the image it served.
        final String key = UUID.randomUUID().toString();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        final ImageView image = new ImageView(activity);
        final EditText input = new EditText(activity);
        input.setHint("请输入图片中的字符");
        Button confirm = new Button(activity);
        confirm.setText("确定");
        // Fixes the image height at 120 pixels, since LayoutParams sizes are in pixels.
        root.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 120));
        root.addView(input);
        root.addView(confirm);
        dialog = new Dialog(activity);
        dialog.setContentView(root);
        // Called when the user cancels the dialog, for example with back; a dismiss() from code
        // does not trigger it.
        dialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(android.content.DialogInterface d) {
                if (listener != null) {
                    listener.onCancel(null);
                }
            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = input.getText().toString().trim();
                // A blank entry after trimming is ignored and the dialog stays open.
                if (TextUtils.isEmpty(code)) {
                    return;
                }
                // The dialog closes before the listener runs, so a listener that calls
                // showImageCode again starts from a closed dialog.
                dismiss();
                if (listener != null) {
                    listener.onImageCodeConfirm(code, key, null);
                }
            }
        });
        imageCall = HttpRequestManager.loadImage(LoginUrls.validCodeUrl() + "?vcodekey=" + key, new ICallback<Bitmap>() {
            @Override
            public void call(Bitmap bitmap) {
                // A failed load leaves the image empty while the input still works.
                if (bitmap != null) {
                    image.setImageBitmap(bitmap);
                }
            }
        });
        dialog.show();
    }

    public void dismiss() {
        // Stops the image load first so its result does not arrive for a closed dialog.
        HttpRequestManager.cancelCall(imageCall);
        imageCall = null;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so a second dismiss does nothing more.
        dialog = null;
    }
}
