/*
 * Non-bean row whose caption is fixed by the search type given to the constructor. Only types 4, 2
 * and 1 get a caption; any other type leaves text null.
 */
package com.android.gmacs.search.model;

public class SearchedDetailEntry implements ISearchModel {
    private int searchType;
    private String text;

    public SearchedDetailEntry(int searchType) {
        this.searchType = searchType;
        switch (searchType) {
            case 4 :
                text = "查看更多聊天记录";
                break;
            case 2 :
                text = "查看更多群聊";
                break;
            case 1 :
                text = "查看更多联系人";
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
