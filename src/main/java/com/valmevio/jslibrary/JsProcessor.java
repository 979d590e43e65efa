package com.valmevio.jslibrary;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import java.util.HashMap;

/**
* @Description: JS交互处理接口
 */
public interface JsProcessor {


    /**  处理JS交互事件
     *
     * @param bridgeView Web容器
     * @param requestData 请求数据，数据结构和H5交互事先定义好
     * @param callBack 自定义回调
     */
    void handlerWebViewData(@NonNull Context context, @NonNull BridgeWebView bridgeView, @NonNull HashMap<String,Object> requestData, @Nullable IRequestCallBack callBack);


}
