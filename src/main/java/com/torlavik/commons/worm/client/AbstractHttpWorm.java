/*
 * Sends GET and POST requests through one static pooled Apache HttpClient connection manager,
 * attaching headers, a cookie string from a cookie store, timeouts and an optional authenticated
 * proxy. executePost and executeGet only build the request and its body, then pass it to execute,
 * which builds the per-call RequestConfig, creates a client over the shared pool, runs the request
 * and passes the response to the cookie store before wrapping it. HttpClient's own cookie handling
 * is switched off, so cookies go out and come back only through cookieStore. The pool and default
 * headers are built once and shared by every instance, while proxy, credentialsProvider and
 * requestConfig are per-instance state that execute reads and rewrites.
 */
package com.torlavik.commons.worm.client;

import com.torlavik.commons.worm.cookie.AbstractCookieStore;
import com.torlavik.commons.worm.cookie.MemoryCookieStore;
import com.torlavik.commons.worm.exception.ProxyIpNotTouseException;
import com.torlavik.commons.worm.model.ParameterList;
import com.torlavik.commons.worm.proxy.HttpWormProxy;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

public abstract class AbstractHttpWorm {
	/**
	 * Source of the outgoing Cookie header and target of each response's Set-Cookie headers; a
	 * MemoryCookieStore keeps its data in static maps keyed per thread.
	 */
	protected AbstractCookieStore cookieStore = new MemoryCookieStore();

	// provide nothing by default
	protected CredentialsProvider credentialsProvider = null;

	/**
	 * When non-null, execute routes every request through this host and creates a fresh
	 * credentialsProvider from its username and password.
	 */
	protected HttpWormProxy proxy = null;
	/**
	 * Overwritten on every execute call, so it only reflects the most recent request.
	 */
	protected RequestConfig requestConfig = null;
	protected static final String DEFAULT_CHARSET = "UTF-8";
	/**
	 * Shared by all instances; clients are built with setConnectionManagerShared(true), so they do
	 * not own or shut down this pool.
	 */
	private static PoolingHttpClientConnectionManager poolManager;
	private static final int DEFAULT_TIMEOUT = 15000;
	/**
	 * Added to a request only when the caller passes a null header map.
	 */
	private static HashMap<String, String> DEFAULT_HEADER;

	static {
		// don't need verify SSL
		SSLConnectionSocketFactory sslSocketFactory = null;
		try {
			SSLContext ctx = SSLContext.getInstance("TLS");
			// The trust manager's check methods are empty, so the handshake accepts the server's
			// certificate chain without checking it.
			ctx.init(null, new TrustManager[] { new X509TrustManager() {
				public X509Certificate[] getAcceptedIssuers() {
					return null;
				}

				public void checkServerTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
				}

				public void checkClientTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
				}
			} }, null);

			// NoopHostnameVerifier skips matching the certificate against the requested host name.
			sslSocketFactory = new SSLConnectionSocketFactory(ctx, NoopHostnameVerifier.INSTANCE);
		} catch (KeyManagementException e) {
			throw new RuntimeException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
		// registry connectionFactory
		Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
				.register("http", PlainConnectionSocketFactory.INSTANCE).register("https", sslSocketFactory).build();

		// Up to 500 pooled connections in total and 200 per route; a request waits up to 5000 ms
		// for a free connection.
		poolManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
		// 最大连接数
		poolManager.setMaxTotal(500);
		// 每个路由的最大连接数
		poolManager.setDefaultMaxPerRoute(200);

		// define the default http header
		DEFAULT_HEADER = new HashMap<String, String>();
		DEFAULT_HEADER.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; WOW64; Trident/7.0; rv:11.0) like Gecko");
		DEFAULT_HEADER.put("Accept", "application/x-www-form-urlencoded;charset=utf-8");
		DEFAULT_HEADER.put("Accept-Encoding", "gzip, deflate");
		DEFAULT_HEADER.put("Accept-Language", "zh-CN,zh;q=0.8");
	}

	/**
	 * Form POST; a null or empty ParameterList sends no body, and a blank charset falls back to
	 * UTF-8 for both encoding and reading the response.
	 */
	public HttpWormResponse executePost(String url, Map<String, String> header, ParameterList parameters,
			String charset, int timeout) throws IOException, SocketTimeoutException {
		HttpPost httpPost = new HttpPost(url);
		charset = StringUtils.isBlank(charset) ? DEFAULT_CHARSET : charset;
		if (parameters != null && !parameters.isEmpty()) {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(parameters, charset);
			httpPost.setEntity(entity);
		}
		return execute(httpPost, header, timeout, charset);
	}

	/**
	 * Raw-string POST, for example a JSON body; the caller must set any Content-Type header it
	 * needs.
	 */
	public HttpWormResponse executePost(String url, Map<String, String> header, String parameters, String charset,
			int timeout) throws IOException, SocketTimeoutException {
		HttpPost httpPost = new HttpPost(url);
		charset = StringUtils.isBlank(charset) ? DEFAULT_CHARSET : charset;
		if (parameters != null && !parameters.isEmpty()) {
			httpPost.setEntity(new StringEntity(parameters, charset));
		}
		return execute(httpPost, header, timeout, charset);
	}

	/**
	 * The response is always read with DEFAULT_CHARSET.
	 */
	public HttpWormResponse executeGet(String url, Map<String, String> header, int timeout)
			throws IOException, SocketTimeoutException {
		HttpGet httpGet = new HttpGet(url);
		return execute(httpGet, header, timeout, DEFAULT_CHARSET);
	}

	/**
	 * The caller's header map replaces the defaults entirely, so a map holding only "Referer" also
	 * drops the default User-Agent.
	 */
	private HttpWormResponse execute(HttpRequestBase httpRequest, Map<String, String> header, int timeout, String charset)
			throws IOException, SocketTimeoutException {
		// fill the header ;
		if (header != null) {
			for (Map.Entry<String, String> e : header.entrySet()) {
				httpRequest.addHeader(e.getKey(), e.getValue());
			}
		} else {
			for (Map.Entry<String, String> e : DEFAULT_HEADER.entrySet()) {
				httpRequest.addHeader(e.getKey(), e.getValue());
			}
		}
		// A timeout of 0 becomes 15000 ms and is used for both connecting and socket reads.
		timeout = (timeout == 0) ? DEFAULT_TIMEOUT : timeout;
		// check request config
		RequestConfig.Builder b = RequestConfig.custom().setSocketTimeout(timeout).setConnectTimeout(timeout)
				.setConnectionRequestTimeout(5000).setCookieSpec("ignoreCookies");
		//check  cookie
		String cookieValue = cookieStore.getCookieValue();
		// Added on every request, even when the store holds an empty string.
		httpRequest.addHeader("Cookie", cookieValue);
		// check Proxy
		if (proxy != null) {
			String proxyIp = proxy.getProxyIp();
			int proxyPort = proxy.getProxyPort();
			String username = proxy.getUsername();
			String password = proxy.getPassword();

			HttpHost proxy = new HttpHost(proxyIp, proxyPort);
			b.setProxy(proxy);
			// Replaces the field each call; once created it stays set, so later calls without a
			// proxy still pass it to the client.
			credentialsProvider = new BasicCredentialsProvider();
			UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(username, password);
			credentialsProvider.setCredentials(new AuthScope(proxyIp, proxyPort), credentials);
		}
		// Built after the proxy step, since setProxy changes the builder.
		requestConfig = b.build();
		httpRequest.setConfig(requestConfig);
		CloseableHttpClient client = null;
		if (credentialsProvider != null) {
			client = HttpClients.custom().setConnectionManager(poolManager).setConnectionManagerShared(true)
					.setDefaultRequestConfig(requestConfig).setDefaultCredentialsProvider(credentialsProvider).build();
		} else {
			client = HttpClients.custom().setConnectionManager(poolManager).setConnectionManagerShared(true)
					.setDefaultRequestConfig(requestConfig).build();
		}
		CloseableHttpResponse response = null;
		IOException exception = null;
		try {
			// Any IOException here, including a timeout, is held in exception and rethrown after
			// cleanup in finally.
			response = client.execute(httpRequest);
			int statusCode = response.getStatusLine().getStatusCode();
			// A 407 reply stops processing before cookies are stored.
			if (statusCode == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED) {
				// TODO 代理显示失效了,换个代理吧 
				throw new ProxyIpNotTouseException("代理IP不可用,原因代理IP过期或者账户密码不正确");
			}
			// passive get Cookie
			cookieStore.handleCookie(response);
			// handleCookie has already run, so the cookie string for this thread's key now
			// includes any new Set-Cookie values.
			return new HttpWormResponse(response, charset);
		} catch (SocketTimeoutException e) {
			exception = e;
		} catch (IOException e) {
			exception = e;
		} finally {
			// Runs on both the return path and the error path, closing the response and aborting
			// the request.
			if (response != null) {
				response.close();
			}
			if (response != null && response.getEntity() != null) {
				EntityUtils.consume(response.getEntity());
			}
			if (httpRequest != null) {
				httpRequest.abort();
			}
			// Rethrown here so the caller sees the original exception type after cleanup.
			if (exception != null) {
				throw exception;
			}
		}
		return null;
	}
}
