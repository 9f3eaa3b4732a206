/*
 * Blocking HTTP GET helpers that hold the calling thread until the transfer ends. loadBytes reads
 * the whole response body into memory, loadBitmap decodes that body, and decodeBitmap does only
 * the decoding.
 */
package com.ralnono.common.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class NetworkHelper {
	/**
	 * Ten seconds, in milliseconds, used both for connecting and for each read.
	 */
	private static final int TIMEOUT = 10000;

	/**
	 * @throws IOException when the server cannot be reached or answers with an error
	 */
	public static byte[] loadBytes(NetRequest request) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			if (request.getHeaders() != null) {
				for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			// getResponseCode sends the request, so every header must be set before this line. Any
			// status other than 200 ends in an IOException.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + request.getUrl());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Copies the body in 8 KB chunks until read returns -1 at its end.
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} finally {
			// Runs on every path, including when the status check throws.
			connection.disconnect();
		}
	}

	public static Bitmap loadBitmap(NetRequest request) throws IOException {
		return decodeBitmap(loadBytes(request));
	}

	/**
	 * @return the decoded image, or null when the bytes hold none
	 */
	public static Bitmap decodeBitmap(byte[] bytes) {
		return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}
}
