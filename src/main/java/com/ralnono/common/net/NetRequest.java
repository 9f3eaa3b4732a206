/*
 * The URL and optional headers that NetworkHelper sends; a null header map means no extra headers
 * are set.
 */
package com.ralnono.common.net;

import java.util.Map;

/**
 * A GET request: its URL and its headers, which may be null.
 */
public class NetRequest {
	private String url;
	private Map<String, String> headers;

	public NetRequest(String url, Map<String, String> headers) {
		this.url = url;
		this.headers = headers;
	}

	public String getUrl() {
		return url;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}
}
