package com.valmevio.jslibrary;

import java.util.HashMap;

/**
* @Description: JS 调用 Android
*/
 public interface CallBackFunction {
        /**
         * @param response 返回给H5的值
         */
        void onCallBack(HashMap<String,Object> response);
    }
