/*
 * String helpers for building request URLs: null-safe URL encoding and appending query parameters
 * to a URL through WubaUri.
 */
package com.dortefen.commoncode.network.rx.utils;

import android.text.TextUtils;

import com.dortefen.commoncode.network.VolleyLog;
import com.dortefen.commoncode.network.toolbox.WubaUri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class StringUtil {
	
	/** 字符串操作公共方法类 */
	
	public static String urlEncode(final String src, final String charSet) {
		String res;
		try {
			// null is encoded as the empty string; if the charset is unsupported the text is
			// returned unencoded.
			res = URLEncoder.encode(nvl(src), charSet);
		} catch (final UnsupportedEncodingException e) {
			VolleyLog.ee("StringUtil", e);
			res = nvl(src);
		}
		return res;
	}
	
	public static String urlEncodeUTF8(final String src) {
		return urlEncode(src, "utf-8");
	}
	
	public static String nvl(final String src) {
		return src == null ? "" : src;
	}
	
	public static String newUrl(final String url, final Map<String, String> params) {
		// An empty url, or any exception while parsing it or appending parameters, yields the
		// empty string instead of an error.
		if (TextUtils.isEmpty(url))
			return "";
		try {
			final WubaUri uri = new WubaUri(url);
			if (params != null) {
				for (final Map.Entry<String, String> entry : params.entrySet()) {
					if (entry.getKey() == null || entry.getValue() == null) {
						continue;
					}
					uri.appendQueryParameter(entry.getKey(), entry.getValue());
				}
			}
			return uri.getEncodedUrl();
		} catch (final Exception e) {
			VolleyLog.ee("StringUtil", e);
		}
		return "";
	}
}
