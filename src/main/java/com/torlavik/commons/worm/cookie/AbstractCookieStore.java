package com.torlavik.commons.worm.cookie;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.http.client.methods.CloseableHttpResponse;

/**
 * Cookies live in static state, so every store instance in the JVM sees the same map. Only the
 * current key is held per thread.
 */
public abstract class AbstractCookieStore {

	/**
	 * Threads that never set a key get "" and so share one cookie entry.
	 */
	static ThreadLocal<String> COOKIE_KEY = new ThreadLocal<String>();
	static ConcurrentMap<String, String> COOKIE_MAP = new ConcurrentHashMap<String, String>();

	public String getKey() {
		String key = COOKIE_KEY.get();
		return key == null ? "" : key;
	}

	/**
	 * get the cookieValue from the Response and store it under the current
	 * cookie key
	 * 
	 * @param response
	 */
	public abstract void handleCookie(CloseableHttpResponse response);

	/**
	 * set the current cookie key and its value
	 * 
	 * @param cookieKey
	 * @param cookieValue
	 */
	public abstract void setCookie(String cookieKey, String cookieValue);

	/**
	 * set the value for the cookie key;
	 * 
	 * @param cookieValue
	 */
	public abstract void setCookieValue(String cookieValue);

	/**
	 * get the cookie with the current key
	 */
	public abstract String getCookieValue();

	/**
	 * Returns the removed value, or null if nothing was stored.
	 */
	public abstract String clearCookie();
	public abstract void appendCookie(String key,String value);
	public abstract void removeCookie(String key);
}
