package com.eltaza.otrapp2.explorer;

import java.util.Properties;

/**
 * One answer of HttpStreamServer: status line text ("206 Partial Content"), mime type, the stream
 * to send (null for none) and extra headers.
 */
public final class Response2 {

	public final String status;
	public final String mimeType;
	public final ContentStream data;
	public final Properties headers = new Properties();

	public Response2(String status, String mimeType, ContentStream data) {
		this.status = status;
		this.mimeType = mimeType;
		this.data = data;
	}

	public final void addHeader(String name, String value) {
		headers.put(name, value);
	}
}
