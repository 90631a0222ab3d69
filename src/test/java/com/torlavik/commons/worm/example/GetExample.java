/*
 * Sends one GET from the command line to the URL in the first argument with q=worm added, then
 * prints the status, the body and whatever cookie the client kept.
 */
package com.torlavik.commons.worm.example;

import com.torlavik.commons.worm.client.HttpWormClient;
import com.torlavik.commons.worm.client.HttpWormResponse;

import java.util.Collections;

/**
 * example: GET a page with one query parameter and print what came back
 */
public class GetExample {
	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.out.println("usage: mvn -B -q test-compile exec:java -Dexec.args=URL");
			return;
		}
		HttpWormClient client = new HttpWormClient();
		// the value is encoded in the client charset, UTF-8 unless set otherwise
		String url = client.buildUrl(args[0], Collections.singletonMap("q", "worm"));
		HttpWormResponse response = client.doGet(url, null);
		System.out.println("status: " + response.getStatusCode());
		System.out.println(response.getContent());
		System.out.println("cookie: " + client.getCookie());
	}
}
