package com.torlavik.commons.worm.client;

import com.torlavik.commons.worm.model.ParameterList;
import com.torlavik.commons.worm.proxy.HttpWormProxy;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * base on the AbstractHttpWorm ,this class provide the really use api,
 * 
 * this class have encapsulated much generic function,such as manage Cookie
 */
public class HttpWormClient extends AbstractHttpWorm {
	/**
	 * Per-instance settings. doGet and doPost always pass this timeout, so 10000 ms replaces the
	 * 15000 ms base default unless it is set to 0.
	 */
	private String defualt_charset = "utf-8";
	private int defualt_timeout = 10000;
	/**
	 * This also makes cookieKey the calling thread's current key, so later requests on that thread
	 * send and update its cookie.
	 */
	public HttpWormClient setCookie(String cookieKey, String cookieValue) {
		cookieStore.setCookie(cookieKey, cookieValue);
		return this;
	}

	/**
	 * set cookie with default key,
	 * @param cookieValue cookie value
	 */
	public HttpWormClient setCookieValue(String cookieValue) {
		// Uses the calling thread's current key. With none set this is the "" key, which every
		// such thread shares.
		cookieStore.setCookie(cookieStore.getKey(), cookieValue);
		return this;
	}

	/**
	 * 设置代理 如果你不需要代理,不需要设置
	 * 
	 * @param proxyIp
	 *            代理的IP
	 * @param proxyPort
	 *            代理的端口
	 * @param username
	 *            代理的用户名
	 * @param password
	 *            代理的密码
	 * @return 当前对象
	 */
	public HttpWormClient setProxy(String proxyIp, int proxyPort, String username, String password) {
		this.proxy = new HttpWormProxy(proxyIp, proxyPort, username, password);
		return this;
	}

	public HttpWormClient setCharset(String charset) {
		this.defualt_charset = charset;
		return this;
	}
	public HttpWormClient setTimeout(int timeout){
		this.defualt_timeout = timeout;
		return this;
	}

	/**
	 * 清除当前cookie
	 */
	public void clearCookie() {
		cookieStore.clearCookie();
	}

	public void removeCookie(String key) {
		cookieStore.removeCookie(key);
	}

	public String getCookie() {
		return cookieStore.getCookieValue();
	}

	public String getCookieKey() {
		return cookieStore.getKey();
	}

	public void appendCookie(String key, String value) {
		cookieStore.appendCookie(key, value);
	}

	/**
	 * merge path and parameters to a valid url
	 * 
	 * @param url
	 *            the path
	 * @param parameters
	 *            the parameters ,key-value pair
	 * @throws UnsupportedEncodingException
	 */
	public String buildUrl(String url, Map<String, String> parameters) throws UnsupportedEncodingException {
		// A null or empty map returns the url unchanged, with no '?' added.
		if (parameters == null || parameters.isEmpty()) {
			return url;
		}
		StringBuilder builder = new StringBuilder();
		// Assumes the url has no query string yet, since an existing one would get a second '?'.
		builder.append(url).append("?");
		Set<Map.Entry<String, String>> set = parameters.entrySet();
		Iterator<Map.Entry<String, String>> iterator = set.iterator();
		// Writes back to the field, so a blank charset is permanently replaced by UTF-8.
		defualt_charset = StringUtils.isBlank(defualt_charset) ? DEFAULT_CHARSET : defualt_charset;
		int num = 0;
		while (iterator.hasNext()) {
			Map.Entry<String, String> entry = iterator.next();
			String key = entry.getKey();
			String value = entry.getValue();
			if (num == 0) {
				// Only values are percent-encoded and keys go in raw. URLEncoder turns spaces into
				// '+', and a null value throws NullPointerException.
				builder.append(key).append("=").append(URLEncoder.encode(value, defualt_charset));
				++num;
			} else {
				builder.append("&").append(key).append("=").append(URLEncoder.encode(value, defualt_charset));
			}
		}
		return builder.toString();
	}

	/**
	 * @param url
	 *            path
	 * @return the response
	 * @throws java.io.IOException
	 * @throws java.net.SocketTimeoutException
	 */
	public HttpWormResponse doGet(String url, Map<String, String> header) throws java.io.IOException, java.net.SocketTimeoutException {
		// GET is always decoded as UTF-8 whatever setCharset was given.
		return super.executeGet(url, header, defualt_timeout);
	}

	/**
	 * @param url
	 *            path
	 * @param parameters
	 *            post form data
	 * @return the response
	 * @throws java.io.IOException
	 * @throws java.net.SocketTimeoutException
	 */
	public HttpWormResponse doPost(String url, Map<String, String> header, ParameterList parameters)
			throws java.io.IOException, java.net.SocketTimeoutException {
		return super.executePost(url, header, parameters, defualt_charset, defualt_timeout);
	}

	/**
	 * @param url
	 *            path
	 * @param parameters
	 *            json data
	 * @return the response
	 * @throws java.io.IOException
	 * @throws java.net.SocketTimeoutException
	 */
	public HttpWormResponse doPost(String url, Map<String, String> header, String parameters)
			throws java.io.IOException, java.net.SocketTimeoutException {
		return super.executePost(url, header, parameters, defualt_charset, defualt_timeout);
	}
}
