package com.dortefen.wmda.data;

import java.util.Arrays;

/**
 * 公共信息：Base = User + Visit + Device
 */
public final class BaseProto {

    private BaseProto() {
    }

    public static final class Base {
        public User user;
        public Visit visit;
        public Device device;
    }

    public static final class User {
        public String uuid = "";
        public String userId = "";
        /** 9 个扩展属性位 */
        public Attribute[] extra;

        @Override
        public String toString() {
            return "User{uuid=" + uuid + ", userId=" + userId + ", extra=" + Arrays.toString(extra) + "}";
        }
    }

    public static final class Visit {
        public int clientType;
        public String clientVer = "";
        public String apn = "";
        public String operator = "";
        public String channel = "";

        @Override
        public String toString() {
            return "Visit{clientType=" + clientType + ", clientVer=" + clientVer + ", apn=" + apn
                + ", operator=" + operator + ", channel=" + channel + "}";
        }
    }

    public static final class Device {
        public String devBrand = "";
        public String devMobel = "";
        public String res = "";
        public String os = "";
        public String osv = "";
        public String mac = "";
        public String imei = "";
        public String androidid = "";

        @Override
        public String toString() {
            return "Device{devBrand=" + devBrand + ", devMobel=" + devMobel + ", res=" + res + ", os=" + os
                + ", osv=" + osv + ", mac=" + mac + ", imei=" + imei + ", androidid=" + androidid + "}";
        }
    }

    public static final class Attribute {
        public String key = "";
        public String value = "";

        @Override
        public String toString() {
            return key + "=" + value;
        }
    }
}
