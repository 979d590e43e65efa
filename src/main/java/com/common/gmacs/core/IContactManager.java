package com.common.gmacs.core;

public interface IContactManager {
    public interface CallInfoBack {
    }
}
