/*
 * A plain container that search code fills with each kind of hit for one keyword. Every list
 * starts empty and the keyword starts as "", so an empty category reads as an empty list unless a
 * caller replaces it.
 */
package com.common.gmacs.parse.search;

import com.common.gmacs.parse.contact.Contact;
import com.common.gmacs.parse.contact.Group;

import java.util.ArrayList;
import java.util.List;

/**
 * 全局搜索结果：联系人、群、群成员与含关键字的会话。
 */
public class SearchResult {

    public String keyword = "";
    public List<Contact> contacts = new ArrayList<>();
    public List<Group> groups = new ArrayList<>();
    public List<SearchedGroupMember> searchedGroupMembers = new ArrayList<>();
    public List<SearchedMessageList> searchedTalks = new ArrayList<>();
}
