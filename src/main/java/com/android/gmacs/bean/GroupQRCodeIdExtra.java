/*
 * Carries a group's member avatar strings and member name text as public fields with getters and
 * setters; @Keep retains the field names through code shrinking.
 */
package com.android.gmacs.bean;

import androidx.annotation.Keep;

@Keep
public class GroupQRCodeIdExtra {
    public String[] members_avatar;
    public String members_name;

    public String[] getMembers_avatar() {
        return members_avatar;
    }

    public void setMembers_avatar(String[] members_avatar) {
        this.members_avatar = members_avatar;
    }

    public String getMembers_name() {
        return members_name;
    }

    public void setMembers_name(String members_name) {
        this.members_name = members_name;
    }
}
