package com.valmevio.mapimpl.lib.config

/**
 * @Description: 定位参数
 * isUseGPS: 是否使用gps
 * locationScanSpan: 连续定位的间隔（毫秒）
 * isNeedAddress: 是否需要地址信息
 * coorType: 坐标系
 */
data class LocationConfig(
    val isUseGPS: Boolean,
    val locationScanSpan: Int,
    val isNeedAddress: Boolean,
    val coorType: String
)
