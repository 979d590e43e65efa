package com.valmevio.imagepickerimpl.lib.services

import android.app.Activity

/**
 * 图片选择通用方法
 */
interface IPickerSelectManager {

    /**
     * 裁剪单图选择
     *
     * @param activity
     */
    fun singleCropSelect(activity : Activity)

    /**
     * 单图选择
     *
     * @param activity
     */
    fun singleSelect(activity : Activity)

    /**
     * 多图选择
     *
     * @param activity
     * @param number
     * @param crop 是否裁剪
     */
    fun multiSelect(activity : Activity , number:Int,crop:Boolean)

    /**
     * 打开相机
     *
     * @param activity
     * @param crop 是否裁剪
     */
    fun openCamera(activity : Activity,crop:Boolean)

    /**
     * 用户拍摄图片选择
     *
     * @param activity
     */
    fun singleUserSelect(activity : Activity)
}
