package com.dortefen.android.wrtckit.api;

import android.graphics.Bitmap;

/**
 * 图片加载，由宿主提供（头像）
 */
public interface ImageLoaderProvider {

    void loadImage(String url, ImageListener listener);

    interface ImageListener {

        void onError();

        /**
         * @param bitmap      the loaded image, null when none came back
         * @param isImmediate true when it came from the cache
         */
        void onResponse(Bitmap bitmap, boolean isImmediate);
    }
}
