/*
 * Carries the facts of one oversized response and renders them as a small JSON string.
 * ResponseSizeChecker fills the url and params when it is constructed, and the sizes and limit
 * when a check fails. It may overwrite the sizes from an OutOfMemoryError message before
 * reporting.
 */
package com.dortefen.commoncode.network.monitor;

import java.util.Map;

public class ReportLog {
    public String url;
    public long bytes2Allocate;
    public long bytesAvailable;
    public long sizeLimit;
    public Map<String, String> params;

    ReportLog(String url) {
        this.url = url;
    }

    protected void setSizes(long bytes2Allocate, long bytesAvailable) {
        this.bytes2Allocate = bytes2Allocate;
        this.bytesAvailable = bytesAvailable;
    }

    /**
     * Each value is parsed on its own; a null or non-numeric string leaves that field at its
     * previous value and only prints the stack trace.
     */
    protected void setSizesFromStrings(String bytes2Allocate, String bytesAvailable) {
        try {
            this.bytes2Allocate = Long.parseLong(bytes2Allocate);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            this.bytesAvailable = Long.parseLong(bytesAvailable);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    /**
     * Flattens params to key=value pairs joined by '&' in the map's iteration order, without URL
     * encoding; {a=1, b=2} can yield a=1&b=2, and a null or empty map yields an empty string.
     */
    private String paramsToString() {
        if (params == null || params.size() == 0) {
            return "";
        }

        StringBuilder sb = new StringBuilder();

        boolean isFirst = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (!isFirst) {
                sb.append("&");
            }

            sb.append(entry.getKey()).append("=").append(entry.getValue());
            isFirst = false;
        }

        return sb.toString();
    }

    /**
     * Escapes quotes and backslashes and writes chars below 0x20 as a backslash-u escape with four
     * hex digits; a null input becomes the text null via String.valueOf.
     */
    private static String escapeJson(String s) {
        String in = String.valueOf(s);
        StringBuilder out = new StringBuilder(in.length());
        for (int i = 0; i < in.length(); i++) {
            char c = in.charAt(i);
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Numbers are written bare, while url and params are written as escaped strings, so params
     * appear as one string value, not as a nested object.
     */
    public String json() {
        StringBuilder sb = new StringBuilder();
        sb.append("{")
                .append("\"bytes2Allocate\":")
                .append(String.valueOf(bytes2Allocate))
                .append(",")
                .append("\"bytesAvailable\":")
                .append(String.valueOf(bytesAvailable))
                .append(",")
                .append("\"sizeLimit\":")
                .append(String.valueOf(sizeLimit))
                .append(",")
                .append("\"url\":\"")
                .append(escapeJson(url))
                .append("\",")
                .append("\"params\":\"")
                .append(escapeJson(paramsToString()))
                .append("\"")
                .append("}");
        return sb.toString();
    }
}
