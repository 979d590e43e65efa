package com.android.gmacs.downloader.oneshot;

import java.io.IOException;
import java.util.Map;

/**
 * Sends one HTTP request with the given extra headers.
 */
public interface HttpStack {
    URLHttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders) throws IOException;
}
