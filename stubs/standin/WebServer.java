// Stands in for the game's web servers (content API, CDN, image messages, store offers, credits):
// one com.sun.net.httpserver.HttpServer on a loopback port chosen at start. The game server's
// hello hands the app its URLs (getApiUrl() and the others).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paths (base = http://127.0.0.1:port):
 * <pre>
 * /api/songs/published                       songs, with base = /cdn/songs/Ident, app_avatars = /cdn/avatars
 * /api/categories/published?lang=xx          categories
 * /cdn/songs/Ident/bundle.zip                the song's files (SongCatalog)
 * /cdn/songs/Ident/assets/web/ident_small.jpg
 * /cdn/avatars/n.png                         song avatars
 * /imagemessages?...language=..&width=..     dynamic startup pages (none unless added)
 * /imagemessages?freetrial=true&language=..  free-trial pages (none unless set)
 * /images/name.png                           placeholder pictures of those pages
 * /houston/offers/primary, /offers/secondary store offers (data/offers.json)
 * POST /houston/push/register                a device's push registration (getPushRegistrations)
 * /credits, /licenses                        plain HTML
 * </pre>
 */
public class WebServer {

	private static final Pattern BUNDLE = Pattern.compile("/cdn/songs/([^/]+)/bundle\\.zip");
	private static final Pattern SMALL_IMAGE = Pattern.compile("/cdn/songs/([^/]+)/assets/web/([^/]+)_small\\.jpg");
	private static final Pattern AVATAR = Pattern.compile("/cdn/avatars/(\\d+)\\.png");
	private static final Pattern IMAGE = Pattern.compile("/images/([A-Za-z0-9_.-]+)\\.png");

	private final SongCatalog catalog;
	private final List<String> requests = new ArrayList<String>();
	private final List<String> startupPages = new ArrayList<String>();
	private final List<JSONObject> pushRegistrations = new ArrayList<JSONObject>();
	private JSONArray freeTrialPages = new JSONArray();
	private final VideoUploads videoUploads = new VideoUploads(this);
	private HttpServer server;
	private ExecutorService executor;

	/** Serves the data found by SongCatalog.findDataDir(). */
	public WebServer() throws IOException {
		this(SongCatalog.findDataDir());
	}

	public WebServer(File dataDir) throws IOException {
		catalog = new SongCatalog(dataDir);
	}

	public synchronized void start() throws IOException {
		if (server != null) {
			throw new IllegalStateException("already started");
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		executor = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "standin-web");
				t.setDaemon(true);
				return t;
			}
		});
		server.setExecutor(executor);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		server.createContext(VideoUploads.PATH, videoUploads);
		server.start();
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
			executor = null;
		}
	}

	public synchronized int getPort() {
		return server == null ? -1 : server.getAddress().getPort();
	}

	public String getBaseUrl() {
		return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + getPort();
	}

	/** The hello's "api": the app appends "songs/published" and "categories/published". */
	public String getApiUrl() {
		return getBaseUrl() + "/api/";
	}

	/** The hello's "cdn": the app appends "/songs/<Ident>/assets/web/<ident>_small.jpg". */
	public String getCdnUrl() {
		return getBaseUrl() + "/cdn";
	}

	/**
	 * The hello's "imageMessagesURL". The app appends "?language=..&width=.." for startup pages
	 * and "freetrial=true&language=.." for free-trial pages, so it ends with "?".
	 */
	public String getImageMessagesUrl() {
		return getBaseUrl() + "/imagemessages?";
	}

	/** The hello's "houston": the app appends "offers/primary" and "offers/secondary". */
	public String getHoustonUrl() {
		return getBaseUrl() + "/houston/";
	}

	/** The app appends "?lang=xx". */
	public String getCreditsUrl() {
		return getBaseUrl() + "/credits";
	}

	public String getLicensesUrl() {
		return getBaseUrl() + "/licenses";
	}

	public SongCatalog getCatalog() {
		return catalog;
	}

	/** The video upload (POST /video/upload) and the uploaded clips (/video/n.mp4, n.jpg). */
	public VideoUploads getVideoUploads() {
		return videoUploads;
	}

	/** Adds a startup page {id, images[{url: <base>/images/<id>.png}]} to the image messages. */
	public synchronized void addStartupPage(String id) {
		startupPages.add(id);
	}

	/** The devices registered for push messages: {publicId, platform, token}, the latest of each token. */
	public synchronized List<JSONObject> getPushRegistrations() {
		return new ArrayList<JSONObject>(pushRegistrations);
	}

	/** POST /houston/push/register?publicId=..&platform=..&token=..: a token is registered once, for its latest player. */
	private synchronized JSONObject registerPush(Map<String, String> query) throws JSONException {
		String token = query.get("token");
		if (token == null || token.isEmpty() || query.get("publicId") == null) {
			return new JSONObject().put("err", "missingParameter");
		}
		for (int i = pushRegistrations.size() - 1; i >= 0; i--) {
			if (token.equals(pushRegistrations.get(i).optString("token"))) {
				pushRegistrations.remove(i);
			}
		}
		JSONObject registration = new JSONObject().put("publicId", query.get("publicId")).put("platform", query.get("platform")).put("token", token);
		pushRegistrations.add(registration);
		return new JSONObject().put("registered", true);
	}

	public synchronized void clearStartupPages() {
		startupPages.clear();
	}

	/** What the free-trial request answers: [] (the default) turns the app's free trial off. */
	public synchronized void setFreeTrialPages(JSONArray pages) {
		freeTrialPages = pages == null ? new JSONArray() : pages;
	}

	/** Every request so far, as "GET /path?query", in arrival order. */
	public List<String> getRequests() {
		synchronized (requests) {
			return new ArrayList<String>(requests);
		}
	}

	/////////////////////////////////////////////////////////////////////////////

	private void serve(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getRawPath();
			String query = exchange.getRequestURI().getRawQuery();
			synchronized (requests) {
				requests.add(exchange.getRequestMethod() + " " + path + (query != null ? "?" + query : ""));
			}
			drain(exchange.getRequestBody());
			route(exchange, path, parseQuery(query));
		} catch (JSONException | RuntimeException e) {
			System.err.println("[standin] web: " + exchange.getRequestURI() + ": " + e);
			send(exchange, 500, "text/plain", "server error".getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	private void route(HttpExchange exchange, String path, Map<String, String> query) throws IOException, JSONException {
		Matcher m;
		if (path.equals("/api/songs/published")) {
			sendJson(exchange, catalog.publishedSongs(getCdnUrl()).toString());
		} else if (path.equals("/api/categories/published")) {
			sendJson(exchange, catalog.publishedCategories().toString());
		} else if ((m = BUNDLE.matcher(path)).matches()) {
			byte[] bundle = catalog.getBundle(m.group(1));
			if (bundle == null) {
				notFound(exchange);
			} else {
				send(exchange, 200, "application/zip", bundle);
			}
		} else if ((m = SMALL_IMAGE.matcher(path)).matches()) {
			if (catalog.getSong(m.group(1)) == null || !m.group(2).equals(m.group(1).toLowerCase(Locale.ENGLISH))) {
				notFound(exchange);
			} else {
				send(exchange, 200, "image/jpeg", PlaceholderImages.jpg(128, 128, PlaceholderImages.colourFor(m.group(1), 0)));
			}
		} else if ((m = AVATAR.matcher(path)).matches()) {
			send(exchange, 200, "image/png", PlaceholderImages.png(128, 128, PlaceholderImages.colourFor("avatar" + m.group(1), 1)));
		} else if ((m = IMAGE.matcher(path)).matches()) {
			send(exchange, 200, "image/png", PlaceholderImages.png(480, 640, PlaceholderImages.colourFor(m.group(1), 2)));
		} else if (path.equals("/imagemessages")) {
			sendJson(exchange, imageMessages(query).toString());
		} else if (path.equals("/houston/offers/primary")) {
			sendJson(exchange, catalog.primaryOffers().toString());
		} else if (path.equals("/houston/offers/secondary")) {
			sendJson(exchange, catalog.secondaryOffers().toString());
		} else if (path.equals("/houston/push/register") && "POST".equals(exchange.getRequestMethod())) {
			sendJson(exchange, registerPush(query).toString());
		} else if (path.equals("/credits")) {
			sendHtml(exchange, "Credits", "Songs, artists and pictures here are made-up placeholders served by a local stand-in server.");
		} else if (path.equals("/licenses")) {
			sendHtml(exchange, "Licences", "No third-party content is served by this local stand-in server.");
		} else {
			notFound(exchange);
		}
	}

	private synchronized JSONArray imageMessages(Map<String, String> query) throws JSONException {
		if ("true".equals(query.get("freetrial"))) {
			return new JSONArray(freeTrialPages.toString());
		}
		JSONArray pages = new JSONArray();
		for (String id : startupPages) {
			JSONObject page = new JSONObject();
			page.put("id", id);
			page.put("images", new JSONArray().put(new JSONObject().put("url", getBaseUrl() + "/images/" + id + ".png")));
			pages.put(page);
		}
		return pages;
	}

	/**
	 * Reads a=b&c=d. A name may start with "?": the app writes "<imageMessagesURL>?language=.."
	 * after a URL that already ends with "?".
	 */
	private static Map<String, String> parseQuery(String query) {
		if (query == null || query.isEmpty()) {
			return Collections.emptyMap();
		}
		Map<String, String> values = new HashMap<String, String>();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			while (name.startsWith("?")) {
				name = name.substring(1);
			}
			values.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return values;
	}

	private static void drain(InputStream body) throws IOException {
		byte[] buffer = new byte[4096];
		while (body.read(buffer) > 0) {
		}
	}

	private static void sendJson(HttpExchange exchange, String json) throws IOException {
		send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
	}

	private static void sendHtml(HttpExchange exchange, String title, String text) throws IOException {
		String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1><p>" + text + "</p></body></html>";
		send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	private static void notFound(HttpExchange exchange) throws IOException {
		send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.getResponseHeaders().set("Cache-Control", "no-cache");
		boolean head = "HEAD".equals(exchange.getRequestMethod());
		exchange.sendResponseHeaders(status, head ? -1 : body.length);
		if (!head) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}
}
