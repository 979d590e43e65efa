package com.valmevio.mapapi.routerpath;

public class MapServiceProviderPath {
    /**
     * 获取定位信息
     */
    public static final String getLocationPath = "college://map/getLocation";
    /**
     * 添加地址
     */
    public static final String addAddressPath = "college://map/addAddress";
    /**
     * 搜索地址
     */
    public static final String searchAddressPath = "college://map/searchAddress";
}
