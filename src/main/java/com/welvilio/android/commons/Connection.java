/*
 * Plain HTTP GET that returns the response body as a String, or null on any failure.
 */
package com.welvilio.android.commons;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

public class Connection {
	/**
	 * GET请求，返回UTF-8文本，失败返回null
	 * 地址中的中文等字符按UTF-8编码后发送，已编码的%XX原样保留
	 */
	public static String getJson(Context context, String url) {
		HttpURLConnection conn = null;
		try {
			// URI.toASCIIString percent-encodes non-ASCII characters and keeps existing escapes;
			// an unparseable address throws, which is caught below and returns null.
			conn = (HttpURLConnection) new URL(new URI(url).toASCIIString()).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// Any status other than 200 returns null, exactly as an exception does.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			// The body is decoded only after all bytes are read, so a multi-byte character split
			// across two reads still decodes whole.
			return out.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
