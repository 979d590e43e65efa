package com.android.gmacs.downloader.resumable;

/**
 * Constructor accepts a request and download info but keeps neither.
 */
public class Response {
    public Response(Request request, DownloadInfo downloadInfo) {
    }
}
