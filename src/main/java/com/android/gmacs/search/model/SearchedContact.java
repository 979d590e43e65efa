/*
 * Search result for a single contact: it keeps the Contact, takes its avatar, and uses the given
 * title and detail unchanged.
 */
package com.android.gmacs.search.model;

import com.common.gmacs.parse.contact.Contact;
import com.common.gmacs.parse.contact.GroupMember;
import com.common.gmacs.parse.pair.Pair;

import java.util.HashSet;

public class SearchedContact extends SearchBean {

    private Contact contact;

    public SearchedContact(Contact contact, String title, String detail) {
        this.contact = contact;
        avatarUrl = contact.avatar;
        this.title = title;
        this.detail = detail;
    }

    @Override
    public boolean isGroup() {
        return false;
    }

    /**
     * A contact is not a group, so member changes are ignored and collectGroupMemberToFetch has
     * nothing to request.
     */
    @Override
    public void onGroupMemberInfoChanged(GroupMember input) {

    }

    @Override
    public HashSet<Pair> collectGroupMemberToFetch() {
        return null;
    }

    public Contact getContact() {
        return contact;
    }
}
