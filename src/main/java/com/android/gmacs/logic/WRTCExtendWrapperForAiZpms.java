/*
 * Collects invitation fields through setters and serializes them into a JSON string of the form
 * {"invitation":{...}} via extend(). The getters and setters only store and return plain fields.
 * extend() reads them at call time, so a string built earlier does not reflect later setter calls.
 */
package com.android.gmacs.logic;

import org.json.JSONException;
import org.json.JSONObject;

public class WRTCExtendWrapperForAiZpms {

    private String id;
    private String title;
    private String url;
    private String rootcateid;
    private String cateid;
    private String role;
    private String scene;
    private String aiSceneTransferInfo;

    /**
     * Builds a fresh JSON tree on every call. With Android's org.json, putting a null value
     * removes the key, so fields that were never set are left out of the "invitation" object
     * instead of being written as null.
     */
    public String extend() {
        JSONObject invitation = new JSONObject();
        JSONObject root = new JSONObject();
        try {
            invitation.put("id", id);
            invitation.put("title", title);
            invitation.put("url", url);
            invitation.put("rootcateid", rootcateid);
            invitation.put("cateid", cateid);
            invitation.put("role", role);
            invitation.put("scene", scene);
            // The output key is this string literal, which is spelled differently from the field
            // name; renaming the field does not change the JSON.
            invitation.put("ai_scence_transfer_info", aiSceneTransferInfo);
            root.put("invitation", invitation);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return root.toString();
    }

    public String getAiSceneTransferInfo() {
        return aiSceneTransferInfo;
    }

    public String getCateid() {
        return cateid;
    }

    public String getId() {
        return id;
    }

    public String getRole() {
        return role;
    }

    public String getRootcateid() {
        return rootcateid;
    }

    public String getScene() {
        return scene;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public void setAiSceneTransferInfo(String aiSceneTransferInfo) {
        this.aiSceneTransferInfo = aiSceneTransferInfo;
    }

    public void setCateid(String cateid) {
        this.cateid = cateid;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setRootcateid(String rootcateid) {
        this.rootcateid = rootcateid;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
