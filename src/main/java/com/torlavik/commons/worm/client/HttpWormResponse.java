package com.torlavik.commons.worm.client;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * the status and the body of a response, read at once because the response is
 * closed right after
 */
public class HttpWormResponse {
	private final int statusCode;
	private final String content;

	public HttpWormResponse(CloseableHttpResponse response, String charset) throws IOException {
		this.statusCode = response.getStatusLine().getStatusCode();
		// Without an entity, as for a 204, the content is an empty string instead of null.
		HttpEntity entity = response.getEntity();
		// the charset of the Content-Type wins over the given one
		this.content = entity == null ? "" : EntityUtils.toString(entity, charset);
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getContent() {
		return content;
	}
}
