// Stands in for the game's real-time server: a TCP server on loopback that speaks the app's
// framing (see FrameCodec) and JSON messages named by "func". It keeps players, rooms and dancer
// cards in memory. Plain JDK and org.json only; every thread it starts is a daemon.
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Usage: {@code WebServer web = new WebServer(); web.start(); GameServer server = new
 * GameServer(web); server.start(); ... server.getPort() ... server.stop(); web.stop();}
 * <p>
 * Messages are handled one at a time, under this object's lock, by the handler registered for
 * their func ({@link #on}); messages other than hello are ignored until the connection's hello.
 */
public class GameServer {

	/** Handles one message of a func. Runs under the GameServer's lock. */
	public interface Handler {
		void handle(ClientConnection client, JSONObject message) throws JSONException;
	}

	public static final float DEFAULT_SCORING_WINDOW_WIDTH = 150f;
	public static final long DEFAULT_PING_INTERVAL = 15000L;

	private static final String ID_DIGITS = "0123456789abcdef";
	private static final String PUBLIC_ID_DIGITS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

	private final WebServer webServer;
	private final Map<String, Handler> handlers = new HashMap<String, Handler>();
	private final Map<String, Player> players = new LinkedHashMap<String, Player>();
	private final Map<String, Player> playersByPublicId = new HashMap<String, Player>();
	private final Map<Long, Room> rooms = new LinkedHashMap<Long, Room>();
	private final List<ClientConnection> connections = new ArrayList<ClientConnection>();
	private final SecureRandom random = new SecureRandom();

	private ServerSocket serverSocket;
	private ScheduledExecutorService timer;
	private int connectionCount;

	private Integer protocolVersion;
	private float scoringWindowWidth = DEFAULT_SCORING_WINDOW_WIDTH;
	private long pingInterval = DEFAULT_PING_INTERVAL;
	private int syncRounds = 3;
	private List<String> songsToFilter = new ArrayList<String>();
	private String tier = "tier1";
	private boolean unlockableSongsAvailable;
	private String defaultCountry = "US";
	private String chromecastAppId = "STANDIN0";
	private int debugLevel;
	private volatile boolean verbose = Boolean.getBoolean("standin.verbose");

	public GameServer(WebServer webServer) {
		if (webServer == null) {
			throw new IllegalArgumentException("webServer");
		}
		this.webServer = webServer;
		registerStartHandlers();
		new SocialHandlers(this);
		RoomHandlers.register(this);
		DanceHandlers.register(this);
		StoreHandlers.register(this);
	}

	/////////////////////////////////////////////////////////////////////////////
	// Start and stop

	/** Listens on a loopback port chosen by the system. */
	public synchronized void start() throws IOException {
		if (serverSocket != null) {
			throw new IllegalStateException("already started");
		}
		serverSocket = new ServerSocket();
		serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		final ServerSocket listening = serverSocket;
		Thread acceptThread = new Thread(new Runnable() {
			@Override
			public void run() {
				acceptLoop(listening);
			}
		}, "standin-game-accept");
		acceptThread.setDaemon(true);
		acceptThread.start();

		timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "standin-game-ping");
				t.setDaemon(true);
				return t;
			}
		});
		if (pingInterval > 0) {
			timer.scheduleWithFixedDelay(new Runnable() {
				@Override
				public void run() {
					pingAll();
				}
			}, pingInterval, pingInterval, TimeUnit.MILLISECONDS);
		}
		log("game server listening on " + getHost() + ":" + getPort());
	}

	/** Closes the port and every connection. Players and rooms stay in memory. */
	public void stop() {
		List<ClientConnection> open;
		synchronized (this) {
			if (serverSocket == null) {
				return;
			}
			try {
				serverSocket.close();
			} catch (IOException ignored) {
			}
			serverSocket = null;
			timer.shutdownNow();
			timer = null;
			open = new ArrayList<ClientConnection>(connections);
		}
		for (ClientConnection c : open) {
			c.close();
		}
	}

	public synchronized int getPort() {
		return serverSocket == null ? -1 : serverSocket.getLocalPort();
	}

	/** The host the app's "server" preference should hold. */
	public String getHost() {
		return InetAddress.getLoopbackAddress().getHostAddress();
	}

	public WebServer getWebServer() {
		return webServer;
	}

	private void acceptLoop(ServerSocket listening) {
		while (!listening.isClosed()) {
			try {
				Socket socket = listening.accept();
				ClientConnection client;
				synchronized (this) {
					client = new ClientConnection(this, socket, ++connectionCount);
					connections.add(client);
				}
				log(client + " connected");
				client.start();
			} catch (IOException e) {
				if (!listening.isClosed()) {
					log("accept failed: " + e.getMessage());
				}
			}
		}
	}

	void connectionClosed(ClientConnection client) {
		synchronized (this) {
			connections.remove(client);
			Player player = client.getPlayer();
			if (player != null && player.getConnection() == client) {
				player.setConnection(null);
			}
		}
		log(client + " disconnected");
	}

	/////////////////////////////////////////////////////////////////////////////
	// Dispatch

	/** Registers (or replaces) the handler of a func. */
	public synchronized void on(String func, Handler handler) {
		handlers.put(func, handler);
	}

	void dispatch(ClientConnection client, JSONObject message) {
		String func = message.optString("func", "");
		if (verbose) {
			log(client + " -> " + message);
		}
		synchronized (this) {
			if (client.getPlayer() == null && !func.equals("hello")) {
				log(client + ": '" + func + "' before hello, ignored");
				return;
			}
			Handler handler = handlers.get(func);
			if (handler == null) {
				log(client + ": no handler for '" + func + "'");
				return;
			}
			try {
				handler.handle(client, message);
			} catch (JSONException | RuntimeException e) {
				warn(client + ": handler of '" + func + "' failed: " + e);
			}
		}
	}

	private void registerStartHandlers() {
		on("hello", new Handler() {
			@Override
			public void handle(ClientConnection client, JSONObject message) throws JSONException {
				onHello(client, message);
			}
		});
		on("sync", new Handler() {
			@Override
			public void handle(ClientConnection client, JSONObject message) throws JSONException {
				onSync(client, message);
			}
		});
		on("ping", new Handler() {
			@Override
			public void handle(ClientConnection client, JSONObject message) throws JSONException {
				client.send(message("pong"));
			}
		});
		on("pong", new Handler() {
			@Override
			public void handle(ClientConnection client, JSONObject message) {
				client.setLastPong(now());
			}
		});
		on("updateDancercard", new Handler() {
			@Override
			public void handle(ClientConnection client, JSONObject message) throws JSONException {
				Player player = client.getPlayer();
				player.updateFromApp(message);
				// The app registers no receiver for this answer; it is only an acknowledgement.
				client.send(message("updateDancerCard").put("dancercard", player.toDancerCard()));
			}
		});
		on("getDancerCard", new Handler() {
			@Override
			public void handle(ClientConnection client, JSONObject message) throws JSONException {
				client.send(message("getDancerCard").put("dancercard", client.getPlayer().toDancerCard()));
			}
		});
		on("printInServerConsole", new Handler() {
			@Override
			public void handle(ClientConnection client, JSONObject message) {
				log(client + " says: " + message.optString("text"));
			}
		});
	}

	/////////////////////////////////////////////////////////////////////////////
	// The start: hello, clock sync, ping

	private void onHello(ClientConnection client, JSONObject message) throws JSONException {
		String id = message.optString("text", "");
		Player player = players.get(id);
		if (player == null) {
			player = createPlayer();
		}
		ClientConnection previous = player.getConnection();
		if (previous != null && previous != client) {
			previous.setPlayer(null);
		}
		player.setConnection(client);
		player.setSession(UUID.randomUUID().toString());
		String lang = message.optString("lang", "");
		player.setLang(lang.length() > 0 ? lang : "en");
		player.setPlatform(message.optString("platform", ""));
		player.setLastRoomNumber(message.optLong("lastRoomNumber", 0));
		client.setPlayer(player);

		int clientVersion = message.optInt("protocolVersion", 0);
		JSONObject hello = message("hello");
		hello.put("protocolVersion", protocolVersion != null ? protocolVersion.intValue() : clientVersion);
		hello.put("serverTime", now());
		hello.put("debug", debugLevel);
		hello.put("songsToFilter", new JSONArray(songsToFilter));
		hello.put("api", webServer.getApiUrl());
		hello.put("cdn", webServer.getCdnUrl());
		hello.put("imageMessagesURL", webServer.getImageMessagesUrl());
		hello.put("houston", webServer.getHoustonUrl());
		hello.put("creditsURL", webServer.getCreditsUrl());
		hello.put("licensesURL", webServer.getLicensesUrl());
		hello.put("tier", tier);
		hello.put("chromecastAppID", chromecastAppId);
		hello.put("lang", player.getLang());
		hello.put("geoLocation", player.getCountry());
		hello.put("ip", client.getRemoteAddress());
		hello.put("unlockableSongsAvailable", unlockableSongsAvailable);
		hello.put("rateAfterSongsPlayed", 15);
		hello.put("rateAfterDancers", 5);
		hello.put("rateAfterStars", 4);
		hello.put("isRenewed", false);
		hello.put("text", new JSONObject().put("_id", player.getId()));
		hello.put("dancercard", player.toDancerCard());
		client.send(hello);

		client.syncRound = 0;
		client.syncBestRoundTrip = Long.MAX_VALUE;
		sendSync(client);
	}

	/**
	 * Each round sends {sync: {s: server ms, n: round}}; the app echoes it with r and t (its clock
	 * on receipt). The round with the shortest round trip gives clockOffset = t - (s + trip / 2).
	 */
	private void sendSync(ClientConnection client) throws JSONException {
		JSONObject sync = new JSONObject();
		sync.put("s", now());
		sync.put("n", client.syncRound);
		client.send(message("sync").put("sync", sync));
	}

	private void onSync(ClientConnection client, JSONObject message) throws JSONException {
		long received = now();
		if (!message.has("s") || message.optInt("n", -1) != client.syncRound || client.syncRound >= syncRounds) {
			return;
		}
		long sent = message.getLong("s");
		long deviceTime = message.optLong("t", message.optLong("r"));
		long roundTrip = Math.max(0, received - sent);
		if (roundTrip < client.syncBestRoundTrip) {
			client.syncBestRoundTrip = roundTrip;
			client.syncBestOffset = deviceTime - (sent + roundTrip / 2);
		}
		client.syncRound++;
		if (client.syncRound < syncRounds) {
			sendSync(client);
		} else {
			client.setSyncCompleted(client.syncBestOffset);
			JSONObject completed = message("clientSyncCompleted");
			completed.put("scoringWindowWidth", scoringWindowWidth);
			completed.put("clockOffset", client.syncBestOffset);
			client.send(completed);
		}
	}

	/** Sends ping to every client past its hello; the app answers pong. The timer calls it too. */
	public void pingAll() {
		JSONObject ping = message("ping");
		for (ClientConnection client : getConnections()) {
			if (client.getPlayer() != null) {
				client.send(ping);
			}
		}
	}

	/////////////////////////////////////////////////////////////////////////////
	// State (for the handlers, and for tests that set the scene)

	/** A new player with fresh ids, no name, default country, not paid and no VIP time. */
	public synchronized Player createPlayer() {
		String id;
		do {
			id = randomString(ID_DIGITS, 24);
		} while (players.containsKey(id));
		String publicId;
		do {
			publicId = randomString(PUBLIC_ID_DIGITS, 8);
		} while (playersByPublicId.containsKey(publicId));
		Player player = new Player(id, publicId, defaultCountry);
		players.put(id, player);
		playersByPublicId.put(publicId, player);
		return player;
	}

	public synchronized Player getPlayer(String id) {
		return players.get(id);
	}

	public synchronized Player getPlayerByPublicId(String publicId) {
		return playersByPublicId.get(publicId);
	}

	public synchronized List<Player> getPlayers() {
		return new ArrayList<Player>(players.values());
	}

	/** Returns the room of that number, opening it if there is none. */
	public synchronized Room createRoom(long number) {
		Room room = rooms.get(number);
		if (room == null) {
			room = new Room(number, now());
			rooms.put(number, room);
		}
		return room;
	}

	public synchronized Room getRoom(long number) {
		return rooms.get(number);
	}

	/** Closes the room: its players leave it. Sending roomClosed is the caller's part. */
	public synchronized Room removeRoom(long number) {
		Room room = rooms.remove(number);
		if (room != null) {
			for (Player player : room.getPlayers()) {
				room.remove(player);
			}
		}
		return room;
	}

	public synchronized List<Room> getRooms() {
		return new ArrayList<Room>(rooms.values());
	}

	public synchronized List<ClientConnection> getConnections() {
		return new ArrayList<ClientConnection>(connections);
	}

	/////////////////////////////////////////////////////////////////////////////
	// Settings (set before the app connects)

	/** The protocolVersion the hello answers; null (default) echoes the client's. */
	public synchronized void setProtocolVersion(Integer protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	/** clientSyncCompleted's scoringWindowWidth, in ms. */
	public synchronized void setScoringWindowWidth(float scoringWindowWidth) {
		this.scoringWindowWidth = scoringWindowWidth;
	}

	/** Interval of the server's pings in ms, 0 for none. Takes effect at start(). */
	public synchronized void setPingInterval(long pingInterval) {
		this.pingInterval = pingInterval;
	}

	/** Number of sync rounds before clientSyncCompleted (at least 1). */
	public synchronized void setSyncRounds(int syncRounds) {
		this.syncRounds = Math.max(1, syncRounds);
	}

	/** Song idents the hello tells the app to leave out. */
	public synchronized void setSongsToFilter(List<String> songsToFilter) {
		this.songsToFilter = new ArrayList<String>(songsToFilter);
	}

	/** The store's price tier named in the hello (the offers of data/offers.json carry "tier1"). */
	public synchronized void setTier(String tier) {
		this.tier = tier;
	}

	/** Whether the hello offers songs for coins (the secondary offers of data/offers.json); false by default. */
	public synchronized void setUnlockableSongsAvailable(boolean unlockableSongsAvailable) {
		this.unlockableSongsAvailable = unlockableSongsAvailable;
	}

	/** Country of players created from now on. */
	public synchronized void setDefaultCountry(String defaultCountry) {
		this.defaultCountry = defaultCountry;
	}

	public synchronized void setChromecastAppId(String chromecastAppId) {
		this.chromecastAppId = chromecastAppId;
	}

	/** Index into the app's Log.LogLevel values. */
	public synchronized void setDebugLevel(int debugLevel) {
		this.debugLevel = debugLevel;
	}

	/** Logs every message in and out to System.err (also -Dstandin.verbose=true). */
	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	public boolean isVerbose() {
		return verbose;
	}

	/////////////////////////////////////////////////////////////////////////////
	// Helpers

	/** A new message {func: func}. */
	public static JSONObject message(String func) {
		JSONObject message = new JSONObject();
		try {
			message.put("func", func);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return message;
	}

	/** Server clock, ms since 1970. */
	public long now() {
		return System.currentTimeMillis();
	}

	void log(String text) {
		if (verbose) {
			System.err.println("[standin] " + text);
		}
	}

	/** Printed whether verbose or not: something went wrong. */
	void warn(String text) {
		System.err.println("[standin] " + text);
	}

	private String randomString(String digits, int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(digits.charAt(random.nextInt(digits.length())));
		}
		return sb.toString();
	}
}
