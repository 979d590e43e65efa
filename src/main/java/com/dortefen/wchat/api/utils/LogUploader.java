package com.dortefen.wchat.api.utils;

public class LogUploader {
    public static void upload(long startMillis, long endMillis) {
    }

    public static void setUser(String userId, int userSource) {
    }
}
