package com.android.gmacs.search.model;

/**
 * A row of the search results: a contact, group, member or message hit, a section title or a
 * "see more" entry.
 */
public interface ISearchModel {
}
