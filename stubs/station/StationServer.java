/*
 * Stand-in for the internet-radio station the app plays (an outside server: a Shoutcast-style
 * station). It is not part of the app. It serves, on localhost:
 *   GET /stream       endless live audio (silent MPEG audio frames, audio/mpeg); each open
 *                     connection is a current listener
 *   GET /station.pls  a playlist whose one entry is http://localhost:<port>/stream
 *   GET /7.html       the Shoutcast status line, from the real listener counts:
 *                     <html><body>current,1,peak,max,unique,bitrate,songtitle</body></html>
 *                     peak = most connections ever open at once; unique = distinct client
 *                     addresses among the open connections (as Shoutcast counts them)
 *   GET /track.mp3    a small audio file (a few KB of silent frames)
 *   GET /page.html    an HTML page (text/html), where audio was expected
 *   anything else     404
 * Settings: -Dstation.song, -Dstation.name, -Dstation.bitrate (kbit/s), -Dstation.max.
 * Run: java stubs/station/StationServer.java [port]   (default port 8019, runs until killed)
 * Or from code: new StationServer(port) (0 = any free port), start(), getPort(), stop().
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves a fake station over loopback HTTP: each /stream request holds a pooled thread writing
 * silent frames at playback pace, and those open connections drive the counts that /7.html
 * reports.
 */
public class StationServer {

	/** MPEG-1 Layer III bitrates (kbit/s) by header index. */
	private static final int[] BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
	/** One frame holds 1152 samples at 44100 Hz. */
	private static final long FRAME_MILLIS = 1152 * 1000 / 44100;

	private final int requestedPort;
	private final String song = System.getProperty("station.song", "Test Artist - Test Song");
	private final String name = System.getProperty("station.name", "Localhost Test Radio");
	private final int bitrate = Integer.getInteger("station.bitrate", 128);
	private final int maxListeners = Integer.getInteger("station.max", 100);
	private final byte[] frame = silentFrame(bitrate);

	private HttpServer server;
	private ExecutorService executor;
	/** Open /stream connections per client address. */
	private final Map<String, Integer> listeners = new HashMap<String, Integer>();
	private int currentListeners;
	private int peakListeners;

	public StationServer(int port) {
		this.requestedPort = port;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					serve(exchange);
				} finally {
					exchange.close();
				}
			}
		});
		server.start();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if ("/stream".equals(path)) {
			stream(exchange);
		} else if ("/station.pls".equals(path)) {
			String pls = "[playlist]\nNumberOfEntries=1\nFile1=http://localhost:" + getPort() + "/stream\n"
					+ "Title1=" + name + "\nLength1=-1\nVersion=2\n";
			send(exchange, 200, "audio/x-scpls", pls.getBytes(StandardCharsets.UTF_8));
		} else if ("/7.html".equals(path)) {
			String status;
			synchronized (listeners) {
				// The second field is fixed at 1, so this stub always reports the stream as up,
				// and maxListeners is only reported, never enforced, whereas a Shoutcast server
				// turns away listeners beyond its maximum.
				status = currentListeners + ",1," + peakListeners + "," + maxListeners + ","
						+ listeners.size() + "," + bitrate + "," + song;
			}
			send(exchange, 200, "text/html", ("<html><body>" + status + "</body></html>").getBytes(StandardCharsets.UTF_8));
		} else if ("/track.mp3".equals(path)) {
			byte[] file = new byte[frame.length * 10];
			for (int i = 0; i < 10; i++) {
				System.arraycopy(frame, 0, file, i * frame.length, frame.length);
			}
			send(exchange, 200, "audio/mpeg", file);
		} else if ("/page.html".equals(path)) {
			send(exchange, 200, "text/html", "<html><body><h1>Not audio</h1></body></html>".getBytes(StandardCharsets.UTF_8));
		} else {
			send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** Sends frames at playback pace until the listener goes away or the server stops. */
	private void stream(HttpExchange exchange) throws IOException {
		String address = exchange.getRemoteAddress().getAddress().getHostAddress();
		synchronized (listeners) {
			Integer open = listeners.get(address);
			listeners.put(address, open == null ? 1 : open + 1);
			currentListeners++;
			peakListeners = Math.max(peakListeners, currentListeners);
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.getResponseHeaders().set("icy-name", name);
			exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
			// Unlike a Shoutcast server, this stub ignores an Icy-MetaData request header and
			// never sends icy-metaint, so the song title never appears inside the stream, only on
			// /7.html.
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			while (!Thread.currentThread().isInterrupted()) {
				out.write(frame);
				out.flush();
				Thread.sleep(FRAME_MILLIS);
			}
		} catch (IOException | InterruptedException e) {
			// listener closed the connection, or the server is stopping
		} finally {
			synchronized (listeners) {
				int open = listeners.get(address) - 1;
				if (open == 0) {
					listeners.remove(address);
				} else {
					listeners.put(address, open);
				}
				currentListeners--;
			}
		}
	}

	/** One MPEG-1 Layer III frame at 44.1 kHz whose side info is all zero, so it decodes to silence. */
	private static byte[] silentFrame(int kbps) {
		int index = 9;
		for (int i = 1; i < BITRATES.length; i++) {
			if (BITRATES[i] == kbps) {
				index = i;
			}
		}
		byte[] frame = new byte[144000 * BITRATES[index] / 44100];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFB;     // MPEG-1, Layer III, no CRC
		frame[2] = (byte) (index << 4);     // 44100 Hz, no padding
		frame[3] = (byte) 0xC4;     // mono
		return frame;
	}

	public static void main(String[] args) throws IOException {
		StationServer station = new StationServer(args.length > 0 ? Integer.parseInt(args[0]) : 8019);
		station.start();
		System.out.println("Station \"" + station.name + "\" on http://localhost:" + station.getPort()
				+ "/ (stream, station.pls, 7.html, track.mp3, page.html)");
	}
}
