package com.android.gmacs.chat.view;

/**
 * Paging of the message list: the header loads older messages, the footer shows that the newest
 * end has been reached.
 */
public interface IPaging {

    interface LoadMoreListener {
        void onLoadMore();
    }

    /**
     * Opens the loading header; the listener hears when it is open.
     */
    void startLoadMore(LoadMoreListener listener);

    void stopLoadMore();

    void showFooter();

    void hideFooter();
}
