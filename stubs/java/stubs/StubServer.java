package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's outside servers, on 127.0.0.1: the podcast host (/feed.xml, an RSS feed
 * whose enclosures point back here), the remote file host (/audio/name and the other files of
 * stubs/data) and a SHOUTcast server (/stream, a short ICY-like live stream, and /7.html, its
 * status page computed from the listeners it has counted). Files come from stubs/data below the
 * working directory, the repository root. Run it alone with: java stubs.StubServer (port 8089).
 */
public class StubServer {

	public static final int PORT = 8089;
	private static final File DATA = new File("stubs/data");
	private static final int MAX_LISTENERS = 32;
	/** 8 kHz, 8-bit mono WAV. */
	private static final int BITRATE_KBPS = 64;
	private static final int STREAM_MILLIS = 2000;
	private static final Map<Integer, StubServer> servers = new HashMap<>();

	private final int port;
	private final HttpServer server;
	private final ExecutorService executor;
	private final String songTitle = "Stub Radio - 330 Hz Tone";
	private final Set<String> listenerAddresses = new HashSet<>();
	private int currentListeners;
	private int peakListeners;

	/** Starts the server on the port, or returns the one already running there. */
	public static synchronized StubServer start(int port) {
		StubServer stub = servers.get(port);
		if (stub == null) {
			try {
				stub = new StubServer(port);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			servers.put(port, stub);
		}
		return stub;
	}

	private StubServer(int port) throws IOException {
		this.port = port;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "StubServer-" + port);
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this::serveFile);
		server.createContext("/feed.xml", this::serveFeed);
		server.createContext("/stream", this::serveStream);
		server.createContext("/7.html", this::serveStatus);
		// The dispatcher thread takes its daemon flag from the thread that starts the server.
		Thread starter = new Thread(server::start);
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public void stop() {
		synchronized (StubServer.class) {
			servers.remove(port);
		}
		server.stop(0);
		executor.shutdownNow();
	}

	private void serveFile(HttpExchange exchange) throws IOException {
		File file = new File(DATA, exchange.getRequestURI().getPath());
		if (!file.isFile()) {
			send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String name = file.getName();
		String type = name.endsWith(".wav") ? "audio/wav"
				: name.endsWith(".mp3") ? "audio/mpeg"
				: name.endsWith(".png") ? "image/png" : "application/octet-stream";
		send(exchange, 200, type, Files.readAllBytes(file.toPath()));
	}

	private void serveFeed(HttpExchange exchange) throws IOException {
		String feed = new String(Files.readAllBytes(new File(DATA, "feed.xml").toPath()), StandardCharsets.UTF_8);
		feed = feed.replace("${BASE}", "http://127.0.0.1:" + port);
		send(exchange, 200, "application/rss+xml; charset=utf-8", feed.getBytes(StandardCharsets.UTF_8));
	}

	/** Sends the stream file paced over about two seconds, then ends like a dropped stream. */
	private void serveStream(HttpExchange exchange) throws IOException {
		byte[] audio = Files.readAllBytes(new File(DATA, "audio/stream.wav").toPath());
		synchronized (this) {
			currentListeners++;
			peakListeners = Math.max(peakListeners, currentListeners);
			listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			exchange.getResponseHeaders().set("icy-name", "Stub Radio");
			exchange.getResponseHeaders().set("icy-genre", "Test");
			exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
			// The reply is a plain HTTP 200 with icy- headers and a length of 0, which means
			// chunked. A SHOUTcast v1 server answers with an ICY 200 OK status line instead.
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			int chunks = 20;
			int size = (audio.length + chunks - 1) / chunks;
			for (int offset = 0; offset < audio.length; offset += size) {
				out.write(audio, offset, Math.min(size, audio.length - offset));
				out.flush();
				Thread.sleep(STREAM_MILLIS / chunks);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			exchange.close();
			synchronized (this) {
				currentListeners--;
			}
		}
	}

	/** SHOUTcast v1 status: CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE */
	private void serveStatus(HttpExchange exchange) throws IOException {
		String body;
		synchronized (this) {
			// STREAMSTATUS is always 1 and MAXLISTENERS always 32 here. A SHOUTcast server reports
			// whether a source is connected and its own configured listener limit.
			body = "<html><body>" + currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
					+ listenerAddresses.size() + "," + BITRATE_KBPS + "," + songTitle + "</body></html>";
		}
		send(exchange, 200, "text/html", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws InterruptedException {
		start(PORT);
		System.out.println("StubServer on http://127.0.0.1:" + PORT + "/ (feed.xml, audio/, stream, 7.html)");
		Thread.currentThread().join();
	}
}
