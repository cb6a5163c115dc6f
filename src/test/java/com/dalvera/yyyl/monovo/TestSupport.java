package com.dalvera.yyyl.monovo;

import static org.junit.Assert.fail;

import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** A small HTTP server that records what the screens ask, and the helpers that open them. */
class TestSupport {

	static final int IMAGE_WIDTH = 40;

	final HttpServer http;
	/** Each request as "METHOD path?query". */
	final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** The postData field of each POST. */
	final List<String> posts = Collections.synchronizedList(new ArrayList<String>());
	/** Answers by path; every other path gets an image, and /fail a 500. */
	final Map<String, String> answers = Collections.synchronizedMap(new HashMap<String, String>());
	/** Milliseconds each answer waits; the server answers one request at a time. */
	volatile long delay;

	TestSupport() throws IOException {
		// Port 0 takes a free port; with no executor set the server handles requests one at a
		// time.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		// Recorded before the delay, so a request counts as asked even when the server stops
		// before answering it.
		requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
		byte[] body;
		try (InputStream in = exchange.getRequestBody()) {
			body = in.readAllBytes();
		}
		// Any request with a body counts as a post.
		if (body.length > 0) {
			// Only a leading "postData=" is stripped; the rest is URL-decoded into the JSON the
			// screens sent.
			posts.add(URLDecoder.decode(new String(body, "UTF-8").replaceFirst("^postData=", ""), "UTF-8"));
		}
		try {
			// Applies to every request, /fail and images included.
			Thread.sleep(delay);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		String answer = answers.get(path);
		byte[] out;
		if (answer != null) {
			out = answer.getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		} else {
			// application/octet-stream: on the JVM, URL.getContent() turns image/* into an AWT source
			BufferedImage image = new BufferedImage(IMAGE_WIDTH, 30, BufferedImage.TYPE_INT_RGB);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			out = png.toByteArray();
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		}
		// /fail still gets a body, the answer or the image, only with status 500.
		exchange.sendResponseHeaders(path.equals("/fail") ? 500 : 200, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	/** The requests whose path and query contain every part. */
	List<String> requestsWith(String... parts) {
		List<String> found = new ArrayList<String>();
		// Iterating a synchronized list needs its lock, as the handler thread may add while a test
		// reads.
		synchronized (requests) {
			for (String r : requests) {
				boolean all = true;
				for (String p : parts) {
					// With no parts every request matches.
					all &= r.contains(p);
				}
				if (all) {
					found.add(r);
				}
			}
		}
		return found;
	}

	/** The Intent that the study list hands a screen: a study whose series hold these numbers of images. */
	static Intent intent(Class<?> screen, String server, String modality, int... images) {
		ArrayList<Map<String, Object>> series = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < images.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("seriesUID", "1.2.3." + (i + 1));
			map.put("NumberOfImages", String.valueOf(images[i]));
			series.add(map);
		}
		return new Intent(RuntimeEnvironment.getApplication(), screen)
				.putExtra("studyuid", "1.2.3").putExtra("seriesuid", "1.2.3.1")
				.putExtra("serieslist", series).putExtra("index", "1")
				.putExtra("patientname", "ZHANG SAN").putExtra("patientid", "P1")
				.putExtra("patientsex", "M").putExtra("studydate", "2026-12-01")
				.putExtra("accessionNumber", "A1").putExtra("modality", modality)
				.putExtra("userid", "7").putExtra("hospitalId", "1")
				.putExtra("urlParams", "").putExtra("serverURL", server)
				.putExtra("userName", "DR WANG");
	}

	/** Idles the main looper while answers arrive from other threads, until the condition holds. */
	static void idleUntil(String what, Callable<Boolean> condition) throws Exception {
		// Ten seconds at most; the sleep gives answers from other threads time to land between
		// idles.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		// Throws AssertionError, failing the test.
		fail("timed out waiting for " + what);
	}
}
