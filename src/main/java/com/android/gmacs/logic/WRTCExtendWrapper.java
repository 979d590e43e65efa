/*
 * Holds seven string fields describing an invitation, filled through plain setters and read
 * through getters, and serializes them with extend().
 */
package com.android.gmacs.logic;

import org.json.JSONException;
import org.json.JSONObject;

public class WRTCExtendWrapper {

    private String id;
    private String title;
    private String url;
    private String rootcateid;
    private String cateid;
    private String role;
    private String scene;

    /**
     * Returns a nested string such as {"invitation":{"id":"7","role":"a"}}; org.json drops keys
     * whose value is null, so unset fields are absent. If a put throws, the remaining puts are
     * skipped and the partial object is still returned, which is "{}" when the throw comes before
     * the invitation put.
     */
    public String extend() {
        JSONObject json = new JSONObject();
        JSONObject objExtra = new JSONObject();
        try {
            json.put("id", id);
            json.put("title", title);
            json.put("url", url);
            json.put("rootcateid", rootcateid);
            json.put("cateid", cateid);
            json.put("role", role);
            json.put("scene", scene);
            objExtra.put("invitation", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return objExtra.toString();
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
