package com.dortefen.wmda.api;

/**
 * 城市信息提供者（由接入方实现），ConfigManager 在后台读取
 */
public interface IAreaProvider {

    String getArea();

    String getGPSArea();
}
