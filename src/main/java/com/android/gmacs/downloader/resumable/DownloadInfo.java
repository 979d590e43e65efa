/*
 * Holds the progress record of one download and converts it to and from a flat JSON object. toJson
 * writes the same keys that createdByJson reads, so a record saved as text can be rebuilt.
 */
package com.android.gmacs.downloader.resumable;

import android.text.TextUtils;

import org.json.JSONObject;

public class DownloadInfo {
	public int responseCode;
	public long currentLength;
	public long totalLength;
	public String fileName;
	public String filePath;
	/**
	 * New records, and parsed JSON whose state number is unknown, stay paused.
	 */
	public DownloadState state = DownloadState.paused;
	public String description;
	public String url;

	public static DownloadInfo createdByJson(String json) {
		DownloadInfo tmp = null;
		// Empty input, or JSON that fails to parse, yields null; missing keys become 0 or an empty
		// string through the opt getters.
		if (!TextUtils.isEmpty(json)) {
			try {
				JSONObject jsonObj = new JSONObject(json);
				tmp = new DownloadInfo();
				tmp.responseCode = jsonObj.optInt("responseCode");
				tmp.totalLength = jsonObj.optLong("totalLength");
				tmp.currentLength = jsonObj.optLong("currentLength");
				tmp.description = jsonObj.optString("description");
				tmp.fileName = jsonObj.optString("fileName");
				tmp.filePath = jsonObj.optString("filePath");
				tmp.url = jsonObj.optString("url");
				// The stored number is compared with each DownloadState value in turn; a number
				// that matches none leaves the default.
				int state = jsonObj.optInt("state");
				if(state == DownloadState.failed.getValue()){
					tmp.state = DownloadState.failed;
				}else if(state == DownloadState.finished.getValue()){
					tmp.state = DownloadState.finished;
				}else if(state == DownloadState.paused.getValue()){
					tmp.state = DownloadState.paused;
				}else if(state == DownloadState.loading.getValue()){
					tmp.state = DownloadState.loading;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return tmp;
	}

	public String toJson() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("\"responseCode\":" + responseCode + ",");
		// Null strings are written as empty strings, so after a round trip they come back as empty
		// rather than null.
		sb.append("\"description\":\"" + (description == null ? "" : description) + "\",");
		sb.append("\"fileName\":\"" + (fileName == null ? "" : fileName) + "\",");
		sb.append("\"filePath\":\"" + (filePath == null ? "" : filePath) + "\",");
		sb.append("\"url\":\"" + (url == null ? "" : url) + "\",");
		sb.append("\"totalLength\":" + totalLength + ",");
		sb.append("\"currentLength\":" + currentLength + ",");
		sb.append("\"state\":" + state.getValue());
		sb.append("}");
		return sb.toString();
	}
	
	@Override
	public String toString(){
		return toJson();
	}
}
