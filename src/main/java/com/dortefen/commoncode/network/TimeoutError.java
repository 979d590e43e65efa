package com.dortefen.commoncode.network;

/**
 * The connection or the socket timed out.
 */
@SuppressWarnings("serial")
public class TimeoutError extends VolleyError {
}
