/*
 * Holds the result beans of one query, split into contact, group, message and member lists that
 * start empty and are filled by callers.
 */
package com.android.gmacs.search.model;

import java.util.ArrayList;
import java.util.List;

public class SearchResultWrapper {
    public String query;
    public List<SearchBean> contactResults = new ArrayList<>();
    public List<SearchBean> groupResults = new ArrayList<>();
    public List<SearchBean> messageResults = new ArrayList<>();
    public List<SearchBean> memberResults = new ArrayList<>();

    public SearchResultWrapper(String query) {
        this.query = query;
    }
}
