/*
 * Settings for one engine instance; login sends its app_id and client_type.
 */
package com.dortefen.wchat.api.bean;

/**
 * 创建引擎实例的参数。
 */
public class InitParams {
    public String app_data_dir;
    public String app_id;
    public String client_type;
    public String app_version;
    public int talk_limit;
}
