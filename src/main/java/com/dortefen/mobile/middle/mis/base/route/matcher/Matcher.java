package com.dortefen.mobile.middle.mis.base.route.matcher;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.dortefen.mobile.middle.mis.base.route.RouteRequest;

/**
 * 定义匹配接口
 * 实现通过URI得到对应的类名
 */

public interface Matcher {

    /**
     * 判断是否能匹配到目标URI
     *
     * @param context          context
     * @param uri              目标地址
     * @param mappingURI       当前循环的预设地址
     * @param blueprintRequest 进行请求
     * @return 是否能匹配到目标地址
     */
    boolean match(final Context context, final Uri uri, @Nullable String mappingURI, RouteRequest blueprintRequest);

    /**
     * 在正确匹配目标URI的时候，通过匹配类生成targetObj(目标名称)
     *
     * @param context     context
     * @param uri         目标路径
     * @param targetClass 生成实体的类型
     * @return 返回的类型实例
     */
    Object generate(final Context context, final Uri uri, @Nullable Class<?> targetClass);
}
