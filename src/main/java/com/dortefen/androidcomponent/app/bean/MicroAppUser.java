/*
 * Holds one user's id, name, real name and token, set through the constructor and read through
 * getters; clear() wipes all four fields in place.
 */
package com.dortefen.androidcomponent.app.bean;

/**
 * user info
 */

public class MicroAppUser {

    private String id;

    private String name;
    private String realName;
    private String token;

    public MicroAppUser(String id, String name, String realName, String token) {
        this.id = id;
        this.name = name;
        this.realName = realName;
        this.token = token;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getToken() {
        return token;
    }

    public String getRealName() {
        return realName;
    }

    /**
     * Sets empty strings rather than null, so every getter returns an empty string after this
     * call.
     */
    public void clear() {
        this.id = "";
        this.name = "";
        this.realName = "";
        this.token = "";
    }
}
