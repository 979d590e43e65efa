/*
 * Keeps a LIFO stack of same-sized byte arrays behind one lazily created instance so downloads can
 * reuse read buffers. getBuf pops the last returned array or allocates a new one, and returnBuf
 * pushes back only arrays of the current size while there is room.
 */
package com.android.gmacs.downloader.resumable;

import java.util.LinkedList;

public class ByteArrayPool extends LinkedList<byte[]> {

	private int maxPoolSize = 4;
	private int bufferSize = 128*1024/2;

	private ByteArrayPool() {
	}
	
	public synchronized void clearPool() {
        super.clear();
    }

	public synchronized byte[] getBuf() {
		byte[] buf = null;
		if(this.size() != 0) {
			buf = this.remove(this.size() - 1);
		}
		if (buf == null) {
			buf = new byte[ this.bufferSize];
		}
		return buf;
	}
	
	public static ByteArrayPool getInstance() {
		return ByteArrayPoolHolder.instance;
	}

	public synchronized void returnBuf(byte[] b) {
		if ( null != b && b.length == bufferSize ) {
			if ( this.size() < maxPoolSize ) {
				this.add(b);
			}
		}
	}
	
	public void setMaxPoolSize(int maxPoolSize, int bufferSize) {
		// Limits can only shrink: from the default of 4, a request for 8 is ignored and a request
		// for 2 is kept.
		if ( maxPoolSize <= this.maxPoolSize && maxPoolSize > 0 ) {
			this.maxPoolSize = maxPoolSize;
		}
		if ( bufferSize <= this.bufferSize && bufferSize > 0 ) {
			this.bufferSize = bufferSize;
		}
	}
	
	private static class ByteArrayPoolHolder{
		public static ByteArrayPool instance = new ByteArrayPool();
	}
}
