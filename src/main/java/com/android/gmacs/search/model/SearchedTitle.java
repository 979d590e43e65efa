/*
 * Section header row whose caption is fixed by the search type; it uses the same type values 4, 2
 * and 1 as SearchedDetailEntry, and any other type leaves text null.
 */
package com.android.gmacs.search.model;

public class SearchedTitle implements ISearchModel {
    private int searchType;
    private String text;

    public SearchedTitle(int searchType) {
        this.searchType = searchType;
        switch (searchType) {
            case 4 :
                text = "聊天记录";
                break;
            case 2 :
                text = "群聊";
                break;
            case 1 :
                text = "联系人";
                break;
        }
    }

    public int getSearchType() {
        return searchType;
    }

    public String getText() {
        return text;
    }
}
