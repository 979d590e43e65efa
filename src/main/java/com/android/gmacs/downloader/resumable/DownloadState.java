package com.android.gmacs.downloader.resumable;

/**
 * State of a resumable download; value is what the download database stores.
 */
public enum DownloadState {
    loading(1), paused(2), finished(3), failed(4);

    public final int value;

    DownloadState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
