package com.dortefen.commoncode.network.toolbox;

import com.dortefen.commoncode.network.RespInputStream;
import com.dortefen.commoncode.network.monitor.ResponseSizeChecker;
import com.dortefen.commoncode.network.rx.utils.RxIoUtils;
import com.dortefen.commoncode.network.rx.utils.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Helpers of the requests: the GET url with its params, maps without nulls, the body unzipped.
 */
public class VolleyUtils {

    /** The url with params appended as its query; entries with a null key or value are left out. */
    public static String newUrl(String url, Map<String, String> params) {
        return StringUtil.newUrl(url, params);
    }

    /** A copy without null keys and null values; null stays null. */
    public static Map<String, String> stripNulls(Map<String, String> map) {
        if (map == null) {
            return null;
        }
        Map<String, String> result = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    /**
     * Reads the body, unzipping it when Content-Encoding says gzip. The checker stops the read at
     * the size limit (see RxIoUtils.getBytes).
     */
    public static byte[] getUngzippedContent(RespInputStream data, Map<String, String> headers,
            ResponseSizeChecker checker) throws IOException {
        if (data == null) {
            return new byte[0];
        }
        InputStream in = data;
        String encoding = HttpHeaderParser.header(headers, "Content-Encoding");
        if (encoding != null && encoding.contains("gzip")) {
            in = new GZIPInputStream(data);
        }
        try {
            return RxIoUtils.getBytes(in, checker);
        } finally {
            in.close();
        }
    }
}
