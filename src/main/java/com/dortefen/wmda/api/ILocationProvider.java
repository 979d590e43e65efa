package com.dortefen.wmda.api;

import com.dortefen.wmda.data.Location;

/**
 * 经纬度提供者（由接入方实现），ConfigManager 在后台读取；返回 null 表示没有位置
 */
public interface ILocationProvider {

    Location getLocation();
}
