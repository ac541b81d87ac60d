// Stands in for the game's video server: the multipart upload of a dance clip (fields player_id,
// cookie, song, startTime, process and the file part "video") and the uploaded clips and their
// thumbnails. A context of the WebServer's HttpServer, under /video.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST /video/upload answers {videoUrl, thumbUrl} for a clip whose cookie the game server gave out
 * (each cookie takes one clip); 403 for another cookie, 400 for a body without a video. GET
 * /video/n.mp4 gives the clip back, /video/n.jpg a placeholder thumbnail.
 */
public class VideoUploads implements HttpHandler {

	public static final String PATH = "/video";

	private static final Pattern CLIP = Pattern.compile("/video/(\\d+)\\.(mp4|jpg)");

	private final WebServer web;
	private final Set<String> cookies = new HashSet<String>();
	private final List<Map<String, Object>> uploads = new ArrayList<Map<String, Object>>();

	VideoUploads(WebServer web) {
		this.web = web;
	}

	/** Where the app posts its clips (videoRecStatus's videoServerUrl). */
	public String getUploadUrl() {
		return web.getBaseUrl() + PATH + "/upload";
	}

	/** Lets one clip be uploaded with this cookie. */
	public synchronized void allowCookie(String cookie) {
		cookies.add(cookie);
	}

	/** Whether this URL is the videoUrl of an uploaded clip. */
	public synchronized boolean hasVideo(String videoUrl) {
		for (int i = 0; i < uploads.size(); i++) {
			if (videoUrl.equals(clipUrl(i, "mp4"))) {
				return true;
			}
		}
		return false;
	}

	/** The uploads so far: the form's fields as strings, the clip's bytes under "video". */
	public synchronized List<Map<String, Object>> getUploads() {
		return new ArrayList<Map<String, Object>>(uploads);
	}

	private String clipUrl(int index, String type) {
		return web.getBaseUrl() + PATH + "/" + (index + 1) + "." + type;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getRawPath();
			Matcher m = CLIP.matcher(path);
			if (path.equals(PATH + "/upload") && exchange.getRequestMethod().equals("POST")) {
				upload(exchange);
			} else if (m.matches()) {
				byte[] video = clip(Integer.parseInt(m.group(1)) - 1);
				if (video == null) {
					send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				} else if (m.group(2).equals("mp4")) {
					send(exchange, 200, "video/mp4", video);
				} else {
					send(exchange, 200, "image/jpeg", PlaceholderImages.jpg(160, 120, PlaceholderImages.colourFor("clip" + m.group(1), 3)));
				}
			} else {
				send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (JSONException | RuntimeException e) {
			System.err.println("[standin] video: " + exchange.getRequestURI() + ": " + e);
			send(exchange, 500, "text/plain", "server error".getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	private synchronized byte[] clip(int index) {
		return index >= 0 && index < uploads.size() ? (byte[]) uploads.get(index).get("video") : null;
	}

	private void upload(HttpExchange exchange) throws IOException, JSONException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type == null ? "" : type);
		Map<String, Object> form = b.find() ? parse(readAll(exchange.getRequestBody()), b.group(1)) : new LinkedHashMap<String, Object>();
		Object video = form.get("video");
		if (!(video instanceof byte[]) || ((byte[]) video).length == 0) {
			send(exchange, 400, "text/plain", "no video".getBytes(StandardCharsets.UTF_8));
			return;
		}
		int index;
		synchronized (this) {
			if (!cookies.remove(String.valueOf(form.get("cookie")))) {
				index = -1;
			} else {
				uploads.add(form);
				index = uploads.size() - 1;
			}
		}
		if (index < 0) {
			send(exchange, 403, "text/plain", "bad cookie".getBytes(StandardCharsets.UTF_8));
			return;
		}
		JSONObject answer = new JSONObject().put("videoUrl", clipUrl(index, "mp4")).put("thumbUrl", clipUrl(index, "jpg"));
		send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Splits a multipart/form-data body: text parts as strings, parts with a filename as bytes. */
	static Map<String, Object> parse(byte[] body, String boundary) {
		Map<String, Object> form = new LinkedHashMap<String, Object>();
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			int next = indexOf(body, delimiter, start);
			if (next < 0) {
				break;
			}
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headersEnd > 0 && headersEnd < next) {
				String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
				Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
				int dataEnd = next - 2; // the CRLF before the next delimiter
				if (name.find() && dataEnd >= headersEnd + 4) {
					byte[] data = java.util.Arrays.copyOfRange(body, headersEnd + 4, dataEnd);
					form.put(name.group(1), headers.contains("filename=") ? (Object) data : new String(data, StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
		return form;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
