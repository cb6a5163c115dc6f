/*
 * Checks that HttpClient reports failures as status strings rather than exceptions. Both a refused
 * connection and a 500 answer produce such a string, and GET and POST word them differently, with
 * POST adding a data message.
 */
package com.dalvera.yyyl.monovo;

import static org.junit.Assert.assertEquals;

import com.dalvera.yyyl.monovo.util.HttpClient;

import java.net.ServerSocket;

import org.junit.Test;

public class HttpClientTest {

	@Test
	public void aRefusedConnectionAndANon200AnswerBecomeStatusStrings() throws Exception {
		int port;
		// Binding port 0 and closing the socket at once yields a port that was free a moment ago,
		// so connecting to it is refused.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		String refused = "http://127.0.0.1:" + port + "/x";
		assertEquals("{status:\"ConnectException\"}", HttpClient.GetJSONFromUrl(refused));
		assertEquals("{status:\"ConnectException\",\"data\":\"连接MONOVO服务器失败。\"}", HttpClient.PostDataToUrl(refused, "{}"));

		TestSupport server = new TestSupport();
		try {
			assertEquals("{status:\"ServerError\",\"ErrorCode\":500}", HttpClient.GetJSONFromUrl(server.url() + "/fail"));
			assertEquals("{status:\"ServerError\",\"data\":\"服务器错误，代码：500\"}", HttpClient.PostDataToUrl(server.url() + "/fail", "{}"));
		} finally {
			server.stop();
		}
	}
}
