/*
 * Mutable holder for one route: the uri given at construction plus flags, action, request code,
 * animations, the green-channel switch and the status callback. extras starts as an empty Bundle
 * and the getter returns that same object, so callers and matchers add parameters to it directly.
 */
package com.dortefen.mobile.middle.mis.base.route;

import android.net.Uri;
import android.os.Bundle;

/**
 * One route request: the target uri and how to open it. Query parameters parsed by the matchers
 * go into the extras.
 */
public class RouteRequest {
    private Uri uri;
    private Bundle extras = new Bundle();
    private int flags;
    private String action;
    private Bundle activityOptionsBundle;
    /**
     * -1 means no request code; both animations use -1 the same way for no animation.
     */
    private int requestCode = -1;
    private int enterAnim = -1;
    private int exitAnim = -1;
    private boolean greenChannel;
    /**
     * Set through AbsRouter.callback; stays null until then.
     */
    private RouteCallback callBack;

    public RouteRequest(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public Bundle getExtras() {
        return extras;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public Bundle getActivityOptionsBundle() {
        return activityOptionsBundle;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public int getEnterAnim() {
        return enterAnim;
    }

    public int getExitAnim() {
        return exitAnim;
    }

    public boolean isGreenChannel() {
        return greenChannel;
    }

    public void setGreenChannel(boolean greenChannel) {
        this.greenChannel = greenChannel;
    }

    public RouteCallback getCallBack() {
        return callBack;
    }

    public void setCallBack(RouteCallback callBack) {
        this.callBack = callBack;
    }
}
