/*
 * Reports the result of a photo capture, either as a Bitmap or as a code and message.
 */
package com.zenvelor.capture;

import android.graphics.Bitmap;

/**
 * 拍照结果回调：成功时给出已转正的照片，失败时给出错误码。
 */
public interface ICameraPictureCallback {

    void onPictureTaken(Bitmap picture);

    void onPictureError(int code, String msg);
}
