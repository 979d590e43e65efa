/*
 * Singleton retry policy that DownloadRequestManager uses when no other policy class is
 * configured; its retry leaves the request untouched.
 */
package com.android.gmacs.downloader.resumable;

public class DefaultRetryPolicy implements IRetryPolicy {
	private DefaultRetryPolicy() {	}

	public static DefaultRetryPolicy getInstance() {
		return DefaultRetryPolicyHolder.instance;
	}

	@Override
	public void retry(Request request) {
	}

	public static class DefaultRetryPolicyHolder {
		public static DefaultRetryPolicy instance = new DefaultRetryPolicy();
	}
}
