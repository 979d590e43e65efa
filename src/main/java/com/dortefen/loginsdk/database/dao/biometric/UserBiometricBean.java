/*
 * Holds one device biometric binding and converts it to and from JSON. encode writes the profile
 * fields, toStore adds the token and timestamp for the device store, and fromStore rebuilds a bean
 * from that stored form with defaults for missing keys.
 */
package com.dortefen.loginsdk.database.dao.biometric;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A biometric binding kept on the device: whose it is, of which kind (1 fingerprint, 2 face), for
 * which scene (1 login, 2 pay) and the token the server issued when it was opened.
 */
public class UserBiometricBean {
    private String uid;
    private int biometricType;
    private String biometricToken;
    /**
     * Defaults to the login scene, both for new beans and for stored rows without a scene.
     */
    private int fingerSceneId = 1;
    private String mobile;
    private String userName;
    private long timestamp;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public int getBiometricType() {
        return biometricType;
    }

    public void setBiometricType(int biometricType) {
        this.biometricType = biometricType;
    }

    public String getBiometricToken() {
        return biometricToken;
    }

    public void setBiometricToken(String biometricToken) {
        this.biometricToken = biometricToken;
    }

    public int getFingerSceneId() {
        return fingerSceneId;
    }

    public void setFingerSceneId(int fingerSceneId) {
        this.fingerSceneId = fingerSceneId;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Writes the fields an H5 page may read; the token stays on the device.
     */
    public void encode(JSONObject json) {
        // org.json drops a key whose value is null, so a null uid, mobile or user name is left out
        // rather than written.
        try {
            json.put("uid", uid);
            json.put("biometric_type", biometricType);
            json.put("finger_scene_id", fingerSceneId);
            json.put("mobile", mobile);
            json.put("user_name", userName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Throws only when adding the token or timestamp fails; failures inside encode are printed and
     * the rest is still returned.
     */
    public JSONObject toStore() throws JSONException {
        JSONObject json = new JSONObject();
        encode(json);
        json.put("biometric_token", biometricToken);
        json.put("timestamp", timestamp);
        return json;
    }

    /**
     * Missing keys give: uid and token null, mobile and user name "", type 0, scene 1 and
     * timestamp 0; a zero timestamp makes a later insert stamp the current time.
     */
    public static UserBiometricBean fromStore(JSONObject json) {
        UserBiometricBean bean = new UserBiometricBean();
        bean.uid = json.optString("uid", null);
        bean.biometricType = json.optInt("biometric_type");
        bean.fingerSceneId = json.optInt("finger_scene_id", 1);
        bean.mobile = json.optString("mobile", "");
        bean.userName = json.optString("user_name", "");
        bean.biometricToken = json.optString("biometric_token", null);
        bean.timestamp = json.optLong("timestamp");
        return bean;
    }
}
