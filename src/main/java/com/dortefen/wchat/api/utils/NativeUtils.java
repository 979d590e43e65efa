package com.dortefen.wchat.api.utils;

public class NativeUtils {
}
