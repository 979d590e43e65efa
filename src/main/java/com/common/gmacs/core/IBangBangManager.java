package com.common.gmacs.core;

public interface IBangBangManager {
    public interface BangBangCallback {
    }
}
