/*
 * Keeps cookies as one string per key in the static map inherited from AbstractCookieStore, and
 * picks the key for each thread through the inherited ThreadLocal. Every read and write goes
 * through getKey, so setCookie is what moves a thread onto a key; until then the thread reads and
 * writes the "" entry, shared with other threads in the same state. handleCookie merges each
 * response's Set-Cookie headers into the current string.
 */
package com.torlavik.commons.worm.cookie;

import com.torlavik.commons.worm.model.HttpWormCookie;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.client.methods.CloseableHttpResponse;

/**
 * 在内存中保存Cookie,按当前线程的key区分
 */
public class MemoryCookieStore extends AbstractCookieStore {

	@Override
	public void handleCookie(CloseableHttpResponse response) {
		// Each Set-Cookie header is split on ";" and each part on the first "="; for "sid=abc;
		// Path=/; HttpOnly", sid=abc is stored, Path matches noStorage, and HttpOnly has no "=" so
		// it is skipped.
		HeaderIterator headerIterator = response.headerIterator("Set-Cookie");
		final String noStorage = "expires|max-age|path|domain|version|p3p|cp";
		String cookieValue = "";
		if (headerIterator != null) {
			// Starts from the stored string, so new cookies are merged into the existing ones.
			HttpWormCookie httpCookie = new HttpWormCookie(getCookieValue());
			while (headerIterator.hasNext()) {
				Header header = (Header) headerIterator.next();
				String headerValue = header.getValue();
				String[] headerElements = headerValue.split(";");
				for (String element : headerElements) {
					String[] elements = element.split("=", 2);
					if (elements.length == 1) {
						continue;
					}
					String cookieName = elements[0].trim();
					String value = elements[1].trim();
					if (elements.length == 2 && !cookieName.toLowerCase().matches(noStorage)) {
						// A blank value such as "sid=" removes that cookie.
						if (StringUtils.isBlank(value)) {
							httpCookie.remove(cookieName);
						} else {
							httpCookie.putCookie(cookieName, value);
						}
					}
				}
			}
			cookieValue = httpCookie.toString();
		}
		// Writes under the current key; when the iterator is null it stores the empty string.
		setCookieValue(cookieValue);
	}

	@Override
	public void setCookie(String cookieKey, String cookieValue) {
		cookieKey = (cookieKey == null) ? "" : cookieKey;
		cookieValue = (cookieValue == null) ? "" : cookieValue;
		// Sets this thread's key first, so later reads and writes on this thread use it.
		COOKIE_KEY.set(cookieKey);
		COOKIE_MAP.put(cookieKey, cookieValue);
	}

	@Override
	public void setCookieValue(String cookieValue) {
		COOKIE_MAP.put(getKey(), cookieValue);
	}

	@Override
	public String getCookieValue() {
		String cookieKey = getKey();
		String cookieValue = COOKIE_MAP.get(cookieKey);
		return cookieValue == null ? "" : cookieValue;
	}

	@Override
	public String clearCookie() {
		// Returns the removed string, or null if the key had none.
		return COOKIE_MAP.remove(getKey());
	}

	@Override
	public void appendCookie(String key, String value) {
		String cookieValue = getCookieValue();
		HttpWormCookie httpCookie = null;
		if (!StringUtils.isBlank(cookieValue)) {
			httpCookie = new HttpWormCookie(cookieValue);
		} else {
			httpCookie = new HttpWormCookie();
		}
		httpCookie.put(key, value);
		setCookieValue(httpCookie.toString());
	}

	@Override
	public void removeCookie(String key) {
		HttpWormCookie httpCookie = new HttpWormCookie(getCookieValue());
		httpCookie.remove(key);
		setCookieValue(httpCookie.toString());
	}

}
