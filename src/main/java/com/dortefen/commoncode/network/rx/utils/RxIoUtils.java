/*
 * Helpers for the response path: drain an InputStream into a byte array, optionally stopping once
 * a ResponseSizeChecker reports its limit, and turn okhttp Headers into a map with lowercase
 * names. They also split the merged Set-Cookie value back into cookies, and wrap a stream in
 * GZIPInputStream when the content encoding asks for it. headersToMap and getCookie share one
 * convention: several Set-Cookie values are joined with '>' and split on '>' again. getInputStream
 * and isGzipContent look up the lowercase key "content-encoding", which matches the maps
 * headersToMap builds.
 */
package com.dortefen.commoncode.network.rx.utils;

import com.dortefen.commoncode.network.monitor.ResponseSizeChecker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import okhttp3.Headers;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

public class RxIoUtils {
	
	/**
	 * Io工具类
	 */
	
	public static byte[] getBytes(InputStream is, ResponseSizeChecker checker) throws IOException {
		// A null stream yields an empty array rather than an exception; the input stream is never
		// closed here, so the caller keeps ownership of it.
		if (is == null) return new byte[0];
        ByteArrayOutputStream bytes = null;
        try{
        	bytes = new ByteArrayOutputStream(1024 * 8);
        	byte[] buffer = new byte[1024 * 8];
            while (true) {
                int cnt = is.read(buffer, 0, buffer.length);
                if (cnt == -1) break;
                // The checker sees the size the output would reach with this chunk; when it
                // answers true the chunk is dropped and reading stops. So with 16384 bytes already
                // kept and a 3616-byte chunk, checkBytesLimit(20000) returning true makes the
                // method return just the 16384 bytes.
                if (checker != null && checker.checkBytesLimit(bytes.size() + cnt)) {
                	break;
                }
                bytes.write(buffer, 0, cnt);
            }
            bytes.flush();
            return bytes.toByteArray();
        }finally {
        	if (bytes != null) {
				bytes.close();
			}
        }
    }

	/**
	 * Same loop as the overload above but with no limit, so the whole stream ends up in memory.
	 */
	public static byte[] getBytes(InputStream is) throws IOException {
		if (is == null) return new byte[0];
        ByteArrayOutputStream bytes = null;
        try{
        	bytes = new ByteArrayOutputStream(1024 * 8);
        	byte[] buffer = new byte[1024 * 8];
            while (true) {
                int cnt = is.read(buffer, 0, buffer.length);
                if (cnt == -1) break;
                bytes.write(buffer, 0, cnt);
            }
            bytes.flush();
            return bytes.toByteArray();
        }finally {
        	if (bytes != null) {
				bytes.close();
			}
        }
    }

	public static Map<String, String> headersToMap(Headers headers) {
		Map<String, String> result = new HashMap<String, String>();
		if (headers == null) {
			return result;
		}
		for (int i = 0, size = headers.size(); i < size; i++) {
			// Lowercasing lets later lookups such as "content-encoding" and "set-cookie" match
			// whatever casing the server sent.
			String name = headers.name(i).toLowerCase();
			// For a repeated name other than set-cookie the first value is kept; repeated
			// set-cookie values are chained, e.g. "a=1" then "b=2" become "a=1>b=2".
			String value = result.get(name);
			if(value == null) {
				value = headers.value(i);
			} else if ("set-cookie".equals(name)) {//对于Set-Cookie需要合并value值
				value = String.format("%s>%s", value, headers.value(i));
			}
			result.put(name, value);
		}
		return result;
	}

    public static List<Cookie> getCookie(Map<String, String> headers){
        // Returns null, not an empty list, when there is no set-cookie entry; the map must use
        // lowercase keys as headersToMap produces.
        String cookieStr = headers.get("set-cookie");
        List<Cookie> cookieList = null;
        if (cookieStr != null) {
            String[] cookies = cookieStr.split(">");
            cookieList = new ArrayList<>();
            Matcher m = null;
            for (String cookie : cookies) {
                // Only the first name=value pair of each piece is taken, with surrounding quotes
                // dropped, so attributes are ignored: "sid=\"abc\"; Path=/" gives name sid and
                // value abc.
                Pattern pattern = Pattern.compile("([^=]+)=\"?([^\\;\"]*)\"?;?\\s?");
                m = pattern.matcher(cookie);
                if (m.find()) {
                    String key = m.group(1);
                    String value = m.group(2);
                    cookieList.add(new BasicClientCookie(key, value));
                }
            }
        }
        return cookieList;
    }

	public static InputStream getInputStream(InputStream realInputStream, Map<String, String> headers) throws IOException {
		// The instanceof test keeps a stream that already decompresses from being wrapped a second
		// time.
		if(isGzipContent(headers) && !(realInputStream instanceof GZIPInputStream)){
			return new GZIPInputStream(realInputStream);
		}
		return realInputStream;
	}
	
	public static boolean isGzipContent(Map<String, String> header) {
		String encoding = (header == null ? null : header.get("content-encoding"));
		return encoding != null && encoding.contains("gzip");
	}

	public static boolean isGZipped(InputStream in) {
        // The head is read and then reset, which a stream without mark cannot do: the caller wraps
        // such a stream in a BufferedInputStream first and reads on from that.
        if(!in.markSupported()) {
            throw new IllegalArgumentException("mark is not supported");
        }
        // A read limit of 2 covers exactly the two bytes read before reset.
        in.mark(2);
        try{
            // GZIP magic two byte
            int magic = in.read() & 0xff | in.read() << 8 & 0xff00;
            in.reset();
            return magic == GZIPInputStream.GZIP_MAGIC;
        }catch(IOException e) {
        	return false;
        }
    }
	
	public static boolean isGZipped(final File file){
		// magic stays 0 when the file cannot be opened or read, so any such failure reports false.
		int magic = 0;
		try {
			RandomAccessFile raf = new RandomAccessFile(file, "r");
			magic = raf.read() & 0xff | raf.read() << 8 & 0xff00;
			raf.close();
		} catch (Throwable e) {
		}
		return magic == GZIPInputStream.GZIP_MAGIC;
	}
}
