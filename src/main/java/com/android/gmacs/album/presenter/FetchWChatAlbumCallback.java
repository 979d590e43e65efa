package com.android.gmacs.album.presenter;

import com.android.gmacs.album.model.WChatAlbumBean;

import java.util.List;

/**
 * Album rows fetched by a presenter.
 */
public interface FetchWChatAlbumCallback {
    void onFetchWChatAlbumBean(List<WChatAlbumBean> beans);
}
