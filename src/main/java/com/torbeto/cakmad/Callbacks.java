/*
 * Fetches the 7.html status page on the worker thread and turns it into a Result through
 * MetadataTask's load-then-deliver cycle. load leaves the stream URL and either the parsed Result
 * or an error code and message in fields. deliver later reads those fields on the main thread, so
 * it only makes sense after load. Each constructor sets one receiver and leaves the other null, so
 * deliver reports through only one of the two branches.
 */
package com.torbeto.cakmad;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The status lookup of a live (SHOUTcast v1) stream: from the stream URL it fetches
 * scheme://host:port/7.html and parses its seven fields
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE into a
 * {@link Result}. An unreachable page fails with code -1, an unparsable one with -3. The outcome
 * goes, on the main thread, to a {@link Listener} (on failure onTrackInfoError, then
 * onTrackInfo(Result.empty()) so the screen still shows the track) or to a
 * {@link TrackInfoCallback} (onComplete or onError).
 */
public class Callbacks extends MetadataTask<String> {
	public interface Listener {
		void onTrackInfo(Result result);

		/** url is the stream URL; code is -1 (page unreachable) or -3 (page unparsable). */
		void onTrackInfoError(String url, int code);
	}

	static final int ERROR_IO = -1;
	static final int ERROR_UNPARSABLE = -3;
	private static final String USER_AGENT =
		"Mozilla/5.0 (Linux; Android 9) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0 Mobile Safari/537.36";
	private static final int TIMEOUT_MS = 10000;

	private final Listener trackInfoListener;
	private String url;
	private Result result;
	private int code;

	public Callbacks(TrackInfoCallback callback) {
		super(null, callback);
		trackInfoListener = null;
	}

	public Callbacks(Listener listener) {
		super(null, null);
		trackInfoListener = listener;
	}

	@Override
	void load(String streamUrl) {
		// Kept before the fetch so that a failure can still report which stream it was.
		url = streamUrl;
		String page;
		try {
			URL stream = new URL(streamUrl);
			// Only the protocol, host and port of the stream URL are kept; its path and query are
			// dropped. getPort is -1 when the URL names no port, and the URL constructor then uses
			// the protocol's default port.
			page = fetch(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html"));
		} catch (IOException e) {
			code = ERROR_IO;
			// A non-null error sends deliver down its failure branch, and result stays null.
			error = e.toString();
			return;
		}
		result = parse(page);
		if (result == null) {
			code = ERROR_UNPARSABLE;
			error = "Unparsable status page";
		}
	}

	/**
	 * Reads the whole body and decodes it as UTF-8. For an error status, getInputStream throws an
	 * IOException, which load turns into ERROR_IO. The connection is disconnected whether or not
	 * reading succeeds.
	 */
	private static String fetch(URL pageUrl) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) pageUrl.openConnection();
		try {
			connection.setRequestProperty("User-Agent", USER_AGENT);
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	/** The Result of a 7.html page, or null when it is not seven fields with six numbers first. */
	static Result parse(String page) {
		// Tags are stripped first. For example, "<html><body>3,1,10,100,2,128,A, B</body></html>"
		// becomes "3,1,10,100,2,128,A, B". The limit of 7 keeps every comma after the sixth inside
		// the title, so "A, B" stays one field. Fewer than six commas gives fewer than seven
		// fields, and the method returns null.
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		try {
			return new Result(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
			                  Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
			                  Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()),
			                  fields[6].trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	void deliver() {
		if (trackInfoListener != null) {
			if (error == null) {
				trackInfoListener.onTrackInfo(result);
			} else {
				trackInfoListener.onTrackInfoError(url, code);
				trackInfoListener.onTrackInfo(Result.empty());
			}
		}
		if (callback != null) {
			if (error == null) {
				callback.onComplete(result);
			} else {
				callback.onError(error);
			}
		}
	}
}
