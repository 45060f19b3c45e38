/*
 * Serves one fixed WAV, built once when the class loads, to every request on a loopback HttpServer
 * whose handler runs on a cached thread pool. Tests steer the answers through the volatile fields,
 * which the handler reads on each request. close releases any stalled handler before it stops the
 * server and the pool.
 */
package com.eldaren.mkiapp.music;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An HTTP server on 127.0.0.1 for tests: answers a GET of any path with WAV, or as the fields
 * below say.
 */
final class AudioFileServer implements Closeable {
	/** A tenth of a second of a 440 Hz tone: 8 kHz, 8-bit mono. */
	static final byte[] WAV = wav(800);

	/** The status of every answer; any other than 200 comes with a short text/plain body. */
	volatile int status = 200;
	/** The Content-Type of WAV. */
	volatile String contentType = "audio/wav";
	/** When set, each WAV stops after its first half until this counts down. */
	volatile CountDownLatch hold;
	/** The Accept header of the last request. */
	volatile String accept;
	/** Requests answered so far. */
	final AtomicInteger requests = new AtomicInteger();

	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final HttpServer server;

	/** Starts on an ephemeral port. */
	AudioFileServer() throws IOException {
		this(0);
	}

	AudioFileServer(final int port) throws IOException {
		// A backlog of 0 lets the system choose the default queue length.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::answer);
		server.setExecutor(executor);
		server.start();
	}

	/** The URL of name (a path without its leading slash) on this server. */
	String url(final String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	private void answer(final HttpExchange exchange) throws IOException {
		requests.incrementAndGet();
		accept = exchange.getRequestHeaders().getFirst("Accept");
		boolean ok = status == 200;
		byte[] body = ok ? WAV : ("status " + status).getBytes(StandardCharsets.US_ASCII);
		exchange.getResponseHeaders().set("Content-Type", ok ? contentType : "text/plain");
		// The full length is declared up front, so clients learn the size, 844 bytes for WAV, even
		// while the body is held back.
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		int half = 0;
		// Read once, so a latch set or replaced in the meantime does not change this answer.
		CountDownLatch gate = hold;
		if (ok && (gate != null)) {
			// For the 844-byte WAV, half is 422 bytes, flushed so that the client receives them
			// before the wait.
			half = body.length / 2;
			out.write(body, 0, half);
			out.flush();
			try {
				gate.await();
			} catch (InterruptedException exception) {
				return;
			}
		}
		out.write(body, half, body.length - half);
		exchange.close();
	}

	@Override
	public void close() {
		CountDownLatch gate = hold;
		if (gate != null) {
			// Released first, so no handler stays blocked on the latch when the pool is shut down.
			gate.countDown();
		}
		server.stop(0);
		executor.shutdownNow();
	}

	private static byte[] wav(final int samples) {
		// 44 header bytes plus one byte per 8-bit sample: 844 bytes for 800 samples.
		ByteBuffer buffer = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size counts everything after its own 8 bytes: 36 + samples.
		buffer.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples);
		buffer.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1);
		buffer.putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8);
		buffer.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
		for (int i = 0; i < samples; i++) {
			// Unsigned 8-bit PCM centres on 128, and an amplitude of 100 keeps every sample
			// between 28 and 228.
			buffer.put((byte) (128 + 100 * Math.sin(2 * Math.PI * 440 * i / 8000)));
		}
		return buffer.array();
	}
}
