/*
 * One group member matched by a search, with its ids, names, remark and containing group. remark
 * starts as a new Remark; group stays null until set.
 */
package com.common.gmacs.parse.search;

import com.common.gmacs.parse.contact.Group;
import com.common.gmacs.parse.contact.Remark;

/**
 * 搜索命中的群成员（按备注、群昵称或用户名），带所在的群。
 */
public class SearchedGroupMember {

    public String userId = "";
    public int userSource;
    public String userName = "";
    public String groupNickName = "";
    public Remark remark = new Remark();
    public Group group;
}
