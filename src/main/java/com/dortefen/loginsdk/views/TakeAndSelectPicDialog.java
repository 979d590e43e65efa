/*
 * Offers camera and gallery as the two buttons of a BaseDialog and reports the choice as an
 * ItemType.
 */
package com.dortefen.loginsdk.views;

import android.content.Context;
import android.content.DialogInterface;

import com.dortefen.loginsdk.views.base.BaseDialog;

/**
 * Asks whether to take a photo or pick one from the gallery.
 */
public class TakeAndSelectPicDialog {

    public enum ItemType {
        CAMERA, GALLERY
    }

    public interface ItemSelectListener {
        void onItemSelected(ItemType itemType);
    }

    private final BaseDialog dialog;

    public TakeAndSelectPicDialog(Context context, final ItemSelectListener listener) {
        dialog = new BaseDialog.Builder(context)
                .setTitle("选择头像")
                .setNegativeButton("拍照", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Nothing dismisses here: BaseDialog only dismisses for buttons without a
                        // listener, so the dialog stays open until dismiss is called.
                        if (listener != null) {
                            listener.onItemSelected(ItemType.CAMERA);
                        }
                    }
                })
                .setPositiveButton("从相册选择", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (listener != null) {
                            listener.onItemSelected(ItemType.GALLERY);
                        }
                    }
                })
                .create();
    }

    public void show() {
        dialog.show();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
