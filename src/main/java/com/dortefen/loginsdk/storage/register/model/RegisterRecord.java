package com.dortefen.loginsdk.storage.register.model;

/**
 * A phone registered on this device: the user it became and the stored value (the phone).
 */
public class RegisterRecord {
    public String userId;
    public String value;
}
