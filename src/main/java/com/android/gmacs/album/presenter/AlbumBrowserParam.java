package com.android.gmacs.album.presenter;

/**
 * Which talk's album WChatAlbumBrowserPresenter pages through, and how: fetchCount messages per
 * request, pageSize pictures per row, of the given message kinds.
 */
public class AlbumBrowserParam {
    final String otherId;
    final int otherSource;
    final String shopId;
    final int shopSource;
    final int fetchCount;
    final int pageSize;
    final String[] showTypes;

    public AlbumBrowserParam(String otherId, int otherSource, String shopId, int shopSource, int fetchCount, int pageSize, String[] showTypes) {
        this.otherId = otherId;
        this.otherSource = otherSource;
        this.shopId = shopId;
        this.shopSource = shopSource;
        this.fetchCount = fetchCount;
        this.pageSize = pageSize;
        this.showTypes = showTypes;
    }
}
