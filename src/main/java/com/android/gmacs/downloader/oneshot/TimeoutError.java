package com.android.gmacs.downloader.oneshot;

/**
 * The socket timed out.
 */
public class TimeoutError extends VolleyError {
}
