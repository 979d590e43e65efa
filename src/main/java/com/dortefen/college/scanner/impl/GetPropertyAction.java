/*
 * Wraps a system property read as a PrivilegedAction, so it can be passed to
 * AccessController.doPrivileged, falling back to a default when the property is unset.
 */
package com.dortefen.college.scanner.impl;

import java.security.PrivilegedAction;

/**
 *
 *  获取属性类
 */
public class GetPropertyAction implements PrivilegedAction<String> {

    private String defValue, propertyName;

    public GetPropertyAction(String propertyName) {
        this.propertyName = propertyName;
    }

    public GetPropertyAction(String propertyName, String defaultValue) {
        this.propertyName = propertyName;
        this.defValue = defaultValue;
    }

    @Override
    public String run() {
        String value = System.getProperty(propertyName);
        // An unset property yields defValue, which stays null when the one-argument constructor
        // was used.
        return null == value ? defValue : value;
    }
}
