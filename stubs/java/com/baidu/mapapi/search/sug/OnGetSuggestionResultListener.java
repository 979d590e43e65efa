/* Stand-in for the Baidu map SDK's OnGetSuggestionResultListener (the SDK is not served by a registry here). */
package com.baidu.mapapi.search.sug;

public interface OnGetSuggestionResultListener {
    void onGetSuggestionResult(SuggestionResult result);
}
