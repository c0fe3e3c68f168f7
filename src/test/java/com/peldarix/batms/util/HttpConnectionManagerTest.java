/*
 * Runs HttpConnectionManager's GET, POST and reachability calls against local HTTP servers on free
 * ports. UpdateServer supplies fixed files and 404 paths, and a JDK HttpServer echoes POST bodies
 * back. Each test gets a fresh UpdateServer from startServer, and stopping it mid-test checks the
 * result when the connection is refused.
 */
package com.peldarix.batms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class HttpConnectionManagerTest {
	private final HttpConnectionManager http = HttpConnectionManager.getIntance();
	private UpdateServer server;
	private String base;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, and getPort reads back the one actually bound.
		server = new UpdateServer(0);
		base = "http://127.0.0.1:" + server.getPort();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void getJoinsLinesAndGivesEmptyOnError() {
		server.putFile("/a", "one\ntwo\n".getBytes());
		// The body "one\ntwo\n" coming back as "onetwo" shows the lines are read and joined with
		// no separator.
		assertEquals("onetwo", http.getGetStringData(base + "/a"));
		// A 404 here and a refused connection below both give an empty string, not null or an
		// exception.
		assertEquals("", http.getGetStringData(base + "/missing"));
		server.stop();
		assertEquals("", http.getGetStringData(base + "/a"));
	}

	@Test
	public void postBodyArrivesAsUtf8() throws Exception {
		HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		echo.createContext("/", exchange -> {
			// The handler answers with exactly the request bytes, so equality proves the non-ASCII
			// JSON survives encoding on send and decoding on receipt.
			byte[] body = exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		echo.start();
		try {
			String json = "{\"a\":\"中文\"}";
			assertEquals(json, http.getPostStringData("http://127.0.0.1:" + echo.getAddress().getPort() + "/", json));
		} finally {
			echo.stop(0);
		}
	}

	@Test
	public void checkNetworkTrueOnlyOn200() {
		server.putFile("/ok", new byte[0]);
		assertTrue(http.checkNetwork(base + "/ok"));
		assertFalse(http.checkNetwork(base + "/missing"));
		// A string that is not a URL must give false rather than throw.
		assertFalse(http.checkNetwork("no url"));
		server.stop();
		assertFalse(http.checkNetwork(base + "/ok"));
	}
}
