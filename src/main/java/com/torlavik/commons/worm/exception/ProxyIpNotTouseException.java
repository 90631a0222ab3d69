package com.torlavik.commons.worm.exception;

/**
 * thrown when the proxy refuses the request (407): it has expired or the
 * account is wrong
 */
public class ProxyIpNotTouseException extends RuntimeException {

	private static final long serialVersionUID = 6514902571253386427L;

	/**
	 * Unchecked, so request methods can throw it without declaring it.
	 */
	public ProxyIpNotTouseException(String message) {
		super(message);
	}
}
