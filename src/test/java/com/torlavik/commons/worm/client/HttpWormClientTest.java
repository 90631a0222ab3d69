/*
 * Runs HttpWormClient against an echo server and a proxy server that are started once for the
 * class on free loopback ports and shared through static fields. Tests send requests through the
 * client, and the echo handler writes the request line, chosen headers and body back into the
 * response. Assertions then read what the client sent from getContent. Other tests check URL
 * building, cookie handling, HTTPS, proxy login and the timeout.
 */
package com.torlavik.commons.worm.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torlavik.commons.worm.exception.ProxyIpNotTouseException;
import com.torlavik.commons.worm.model.HttpWormCookie;
import com.torlavik.commons.worm.model.ParameterList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.http.message.BasicNameValuePair;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * what HttpWormClient does, against servers started on 127.0.0.1
 */
public class HttpWormClientTest {
	/**
	 * the non-ASCII text comes first in every echo body, so a startsWith check also proves the
	 * body was decoded as UTF-8
	 */
	private static final String GREETING = "grüße 世界";
	private static HttpServer server;
	private static HttpServer proxyServer;
	/**
	 * root URL of the echo server, built from the port it was actually given
	 */
	private static String base;

	/**
	 * answers with what it received; X-Set-Cookie values, split on '|', come back as Set-Cookie headers
	 */
	private static final HttpHandler ECHO = new HttpHandler() {
		public void handle(HttpExchange exchange) throws IOException {
			// a length of -1 sends 204 with no body at all, which the client must turn into an
			// empty string
			if (exchange.getRequestURI().getPath().equals("/empty")) {
				exchange.sendResponseHeaders(204, -1);
				exchange.close();
				return;
			}
			// sleeps 1000 ms, longer than the 200 the timeout test allows; the interrupt flag is
			// restored rather than swallowed
			if (exchange.getRequestURI().getPath().equals("/slow")) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			// the body is the greeting line, then method and URI with its query, then each listed
			// header that is present, and last "body: " with the request body, so tests can check
			// the body with endsWith
			StringBuilder sb = new StringBuilder(GREETING).append('\n');
			sb.append(exchange.getRequestMethod()).append(' ').append(exchange.getRequestURI()).append('\n');
			for (String name : new String[] { "User-Agent", "Accept-Language", "Accept-Encoding", "Cookie", "Content-Type" }) {
				if (exchange.getRequestHeaders().containsKey(name)) {
					sb.append(name).append(": ").append(exchange.getRequestHeaders().getFirst(name)).append('\n');
				}
			}
			sb.append("body: ").append(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8));
			// lets a test choose the Set-Cookie headers of each answer, for example "sid=abc;
			// Path=/|a=1" becomes two Set-Cookie headers
			String setCookie = exchange.getRequestHeaders().getFirst("X-Set-Cookie");
			if (setCookie != null) {
				for (String cookie : setCookie.split("\\|")) {
					exchange.getResponseHeaders().add("Set-Cookie", cookie);
				}
			}
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
			send(exchange, 200, sb.toString().getBytes(StandardCharsets.UTF_8));
		}
	};

	/**
	 * an HTTP proxy that asks for Basic user:secret and forwards a GET
	 */
	private static final HttpHandler PROXY = new HttpHandler() {
		public void handle(HttpExchange exchange) throws IOException {
			String expected = "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8));
			// missing or different credentials get 407 with a Basic challenge and no body, the
			// answer the client turns into ProxyIpNotTouseException
			if (!expected.equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization"))) {
				exchange.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"worm\"");
				exchange.sendResponseHeaders(407, -1);
				exchange.close();
				return;
			}
			// sent to a proxy, the request URI is the whole target URL; NO_PROXY keeps the
			// forwarding from going through any system proxy
			HttpURLConnection connection = (HttpURLConnection) new URL(exchange.getRequestURI().toString())
					.openConnection(Proxy.NO_PROXY);
			// only status, content type and body are passed back, so the client decodes the
			// forwarded body with the echo server's charset
			exchange.getResponseHeaders().set("Content-Type", connection.getContentType());
			send(exchange, connection.getResponseCode(), read(connection.getInputStream()));
		}
	};

	@BeforeClass
	public static void startServers() throws IOException {
		// port 0 picks a free port and backlog 0 takes the system default
		server = start(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), ECHO);
		proxyServer = start(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), PROXY);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stopServers() {
		server.stop(0);
		proxyServer.stop(0);
	}

	@Test
	public void getSendsDefaultOrCallerHeadersAndReadsStatusAndBody() throws Exception {
		HttpWormClient client = new HttpWormClient();
		HttpWormResponse response = client.doGet(base + "/page?x=1", null);
		assertEquals(200, response.getStatusCode());
		assertTrue(response.getContent().startsWith(GREETING + "\nGET /page?x=1\n"));
		// with null headers the client sends its default User-Agent, Accept-Language and
		// Accept-Encoding
		assertTrue(response.getContent().contains("User-Agent: Mozilla/5.0 (Windows NT 10.0; WOW64; Trident/7.0; rv:11.0) like Gecko\n"));
		assertTrue(response.getContent().contains("Accept-Language: zh-CN,zh;q=0.8\n"));
		// only encodings that HttpClient decodes are asked for
		assertTrue(response.getContent().contains("Accept-Encoding: gzip, deflate\n"));

		String content = client.doGet(base + "/page", Collections.singletonMap("User-Agent", "worm-test")).getContent();
		assertTrue(content.contains("User-Agent: worm-test\n"));
		// caller headers replace the defaults entirely, so Accept-Language is gone once only
		// User-Agent is given
		assertFalse(content.contains("Accept-Language"));

		response = client.doGet(base + "/empty", null);
		assertEquals(204, response.getStatusCode());
		assertEquals("", response.getContent());
	}

	@Test
	public void getOverHttpsTrustsASelfSignedCertificate() throws Exception {
		// the file is deleted straight away, so only its unique path is used and keytool creates
		// the store there itself
		File keystore = File.createTempFile("worm", ".p12");
		keystore.delete();
		// keytool from the running JDK makes a self-signed RSA key valid for one day; exit code 0
		// means the store was written
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "worm", "-keyalg", "RSA", "-dname", "CN=worm", "-validity", "1", "-storetype", "PKCS12",
				"-keystore", keystore.getPath(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(keystore);
		store.load(in, "secret".toCharArray());
		in.close();
		keystore.delete();
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(store, "secret".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		// no trust managers are needed on the server side; the GET only succeeds if the client
		// accepts the self-signed certificate
		ssl.init(keyManagers.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		start(https, ECHO);
		// the HTTPS server is stopped even when an assertion fails
		try {
			HttpWormResponse response = new HttpWormClient()
					.doGet("https://127.0.0.1:" + https.getAddress().getPort() + "/secure", null);
			assertEquals(200, response.getStatusCode());
			assertTrue(response.getContent().contains("GET /secure\n"));
		} finally {
			https.stop(0);
		}
	}

	@Test
	public void buildUrlEncodesValuesInTheClientCharset() throws Exception {
		HttpWormClient client = new HttpWormClient();
		// LinkedHashMap keeps insertion order, so q comes before n in the expected query
		Map<String, String> parameters = new LinkedHashMap<String, String>();
		parameters.put("q", "中");
		parameters.put("n", "a b&c");
		// 中 is the UTF-8 bytes E4 B8 AD, so %E4%B8%AD; the space becomes '+' and '&' becomes %26
		// so it can't split the pair
		assertEquals("http://h/p?q=%E4%B8%AD&n=a+b%26c", client.buildUrl("http://h/p", parameters));
		// setCharset returns the client, so it chains; in GBK the same character is D6 D0
		assertEquals("http://h/p?q=%D6%D0&n=a+b%26c", client.setCharset("GBK").buildUrl("http://h/p", parameters));
		// a blank charset falls back to UTF-8
		assertEquals("http://h/p?q=%E4%B8%AD&n=a+b%26c", client.setCharset("").buildUrl("http://h/p", parameters));
		// an empty map or null leaves the URL as given, with no '?'
		assertEquals("http://h/p", client.buildUrl("http://h/p", new LinkedHashMap<String, String>()));
		assertEquals("http://h/p", client.buildUrl("http://h/p", null));
	}

	@Test
	public void postFormSendsPairsInTheClientCharset() throws Exception {
		ParameterList parameters = new ParameterList();
		parameters.add(new BasicNameValuePair("name", "中文"));
		parameters.add(new BasicNameValuePair("x", "1&2"));
		// in GBK, 中文 becomes %D6%D0%CE%C4, pairs go in the order added, and the Content-Type names
		// the charset
		String content = new HttpWormClient().setCharset("GBK").doPost(base + "/form", null, parameters).getContent();
		assertTrue(content.contains("POST /form\n"));
		assertTrue(content.contains("Content-Type: application/x-www-form-urlencoded; charset=GBK\n"));
		assertTrue(content.endsWith("body: name=%D6%D0%CE%C4&x=1%262"));
	}

	@Test
	public void postStringSendsItAsTheBody() throws Exception {
		String json = "{\"name\":\"中文\"}";
		// the caller's Content-Type is sent and the string becomes the body as is; the echo reads
		// it back as UTF-8, so the bytes must match
		String content = new HttpWormClient()
				.doPost(base + "/json", Collections.singletonMap("Content-Type", "application/json"), json).getContent();
		assertTrue(content.contains("POST /json\n"));
		assertTrue(content.contains("Content-Type: application/json\n"));
		assertTrue(content.endsWith("body: " + json));
	}

	@Test
	public void cookiesFromSetCookieAreKeptAndSentBack() throws Exception {
		// cookies are stored under the key given here, starting empty
		HttpWormClient client = new HttpWormClient().setCookie("session", "");
		client.doGet(base + "/login", Collections.singletonMap("X-Set-Cookie",
				"sid=abc; Path=/; Max-Age=100; Expires=Wed, 09 Jun 2027 10:18:14 GMT; Domain=127.0.0.1; HttpOnly|a=1|age=7"));
		// attributes such as Path, Max-Age, Expires, Domain and HttpOnly are dropped, and only
		// name=value pairs are kept, in order and joined by ';'
		assertEquals("sid=abc;a=1;age=7", client.getCookie());

		// an empty value removes the cookie
		String content = client.doGet(base + "/logout", Collections.singletonMap("X-Set-Cookie", "a=")).getContent();
		// the request still carries a=1, since the "a=" from this answer is applied only after the
		// request is sent
		assertTrue(content.contains("Cookie: sid=abc;a=1;age=7\n"));
		assertEquals("sid=abc;age=7", client.getCookie());
		client.clearCookie();
	}

	@Test
	public void cookiesByHandAreSentUnderTheThreadKey() throws Exception {
		// a hand-set cookie string is stored under the key "hand", which getCookieKey returns
		HttpWormClient client = new HttpWormClient().setCookie("hand", "x=1");
		assertEquals("hand", client.getCookieKey());
		assertEquals("x=1", client.getCookie());
		// appendCookie adds a pair at the end, removeCookie drops one by name, and setCookieValue
		// replaces the whole string
		client.appendCookie("y", "2");
		assertEquals("x=1;y=2", client.getCookie());
		client.removeCookie("x");
		assertEquals("y=2", client.getCookie());
		client.setCookieValue("z=3;w=4");
		assertTrue(client.doGet(base + "/page", null).getContent().contains("Cookie: z=3;w=4\n"));
		client.clearCookie();
		assertEquals("", client.getCookie());

		// a=b=c keeps b=c, a segment without '=' is skipped, a repeated name keeps its place and takes the last value
		assertEquals("d=2;a=b=c", new HttpWormCookie("d=1; a=b=c; flag; d=2").toString());
	}

	@Test
	public void proxyWithRightCredentialsReachesThePageAndWrongOnesThrow() throws Exception {
		int port = proxyServer.getAddress().getPort();
		// the target is the echo server; the proxy checks the account and then forwards the GET
		// there
		HttpWormResponse response = new HttpWormClient().setProxy("127.0.0.1", port, "user", "secret")
				.doGet(base + "/through", null);
		assertEquals(200, response.getStatusCode());
		assertTrue(response.getContent().contains("GET /through\n"));
		try {
			// the same request with a wrong password gets 407 from the proxy, and the client must
			// throw
			new HttpWormClient().setProxy("127.0.0.1", port, "user", "wrong").doGet(base + "/through", null);
			fail("a refused proxy must throw");
		} catch (ProxyIpNotTouseException expected) {
		}
	}

	@Test
	public void slowAnswerTimesOut() throws Exception {
		// a timeout of 200 against the 1000 ms that /slow sleeps, so the read must fail with
		// SocketTimeoutException
		HttpWormClient client = new HttpWormClient().setTimeout(200);
		try {
			client.doGet(base + "/slow", null);
			fail("a slow answer must time out");
		} catch (SocketTimeoutException expected) {
		}
	}

	/**
	 * every path goes to the one handler; a cached pool lets a slow exchange run without holding
	 * up others, and the generic return keeps an HttpsServer typed as one
	 */
	private static <T extends HttpServer> T start(T server, HttpHandler handler) {
		server.createContext("/", handler);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	/**
	 * the length is sent first, so the body goes out with a fixed Content-Length; close ends the
	 * exchange
	 */
	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/**
	 * reads until end of stream in 4096-byte chunks and returns every byte read
	 */
	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
