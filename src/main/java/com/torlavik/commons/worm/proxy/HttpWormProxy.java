/*
 * Holds the address, port and account of a proxy in four final fields that only the constructor
 * sets; callers read them back through the getters, and nothing here checks the values or
 * connects.
 */
package com.torlavik.commons.worm.proxy;

/**
 * the HTTP proxy to go through, with the account it asks for
 */
public class HttpWormProxy {
	private final String proxyIp;
	private final int proxyPort;
	private final String username;
	private final String password;

	public HttpWormProxy(String proxyIp, int proxyPort, String username, String password) {
		this.proxyIp = proxyIp;
		this.proxyPort = proxyPort;
		this.username = username;
		this.password = password;
	}

	public String getProxyIp() {
		return proxyIp;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
