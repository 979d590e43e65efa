/*
 * Mutable HTTP resource descriptor: headers and body come from HeaderMap, and the name starts as
 * "*" and cannot be set to null.
 */
package com.dortefen.wmda.net.http;

/**
 * Resource descriptor implementation; the name is "*" until set.
 */
public class DefaultResource extends HeaderMap implements MutableResource {
    private String name = "*";

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) throws IllegalArgumentException {
        if (name == null) {
            throw new IllegalArgumentException("http resource descriptor must not be null");
        }
        this.name = name;
    }

}
