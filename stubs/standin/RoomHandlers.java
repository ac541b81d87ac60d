// Stands in for the game's real-time server: the dance rooms as the phones use them. Joining a room
// by its number, the suggested room, the controller, song and coach selection, favourites, the
// countdown, song previews, and the room events a console would cause (closed room, kicked player,
// new controller, ads and tutorials), which tests start through the public methods.
package standin;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered by the GameServer's constructor ({@link #register}); {@link #of} finds the instance of
 * a server. A room's state beyond its players (song, flags, coaches) is kept here. Methods run
 * under the GameServer's lock, as its handlers do.
 */
public class RoomHandlers {

	/** From broadcastCountdownStarted to the end of the countdown, in ms. */
	public static final long COUNTDOWN_MS = 3000;

	private static final Map<GameServer, RoomHandlers> INSTANCES = new WeakHashMap<GameServer, RoomHandlers>();

	private final GameServer server;
	private final Map<Room, RoomState> states = new WeakHashMap<Room, RoomState>();

	/** What a room shows besides its players. */
	private static class RoomState {
		String song;
		boolean playingAd;
		boolean playingTutorial;
		boolean trialMode;
		boolean inProgress;
		String consoleAddress;
		final Map<Player, Integer> coaches = new HashMap<Player, Integer>();
	}

	private RoomHandlers(GameServer server) {
		this.server = server;
	}

	public static void register(GameServer server) {
		final RoomHandlers rooms = new RoomHandlers(server);
		synchronized (INSTANCES) {
			INSTANCES.put(server, rooms);
		}
		server.on("checkRoomController", new GameServer.Handler() {
			@Override
			public void handle(ClientConnection client, JSONObject message) throws JSONException {
				rooms.checkRoomController(client, message.optLong("roomID"));
			}
		});
		server.on("joinRoom", new GameServer.Handler() {
			@Override
			public void handle(ClientConnection client, JSONObject message) throws JSONException {
				rooms.joinRoom(client, message.optLong("roomID"));
			}
		});
		server.on("getRoomStartTime", new GameServer.Handler() {
			@Override
			public void handle(ClientConnection client, JSONObject message) throws JSONException {
				Room room = server.getRoom(message.optLong("roomID"));
				if (room != null) {
					client.send(GameServer.message("roomStartTime").put("roomID", room.getNumber()).put("startTime", room.getStartTime()));
				}
			}
		});
		server.on("getRoomUserAgent", new GameServer.Handler() {
			@Override
			public void handle(ClientConnection client, JSONObject message) throws JSONException {
				Room room = client.getPlayer().getRoom();
				if (room != null) {
					client.send(GameServer.message("roomUserAgent").put("userAgent", room.getUserAgent()));
				}
			}
		});
		server.on("findRoom", new GameServer.Handler() {
			@Override
			public void handle(ClientConnection client, JSONObject message) throws JSONException {
				client.send(GameServer.message("suggestedRoom").put("room", rooms.suggestRoom(client)));
			}
		});
		server.on("leaveRoom", new GameServer.Handler() {
			@Override
			public void handle(ClientConnection client, JSONObject message) throws JSONException {
				rooms.leave(client.getPlayer());
			}
		});
		server.on("navRest", new GameServer.Handler() {
			@Override
			public void handle(ClientConnection client, JSONObject message) throws JSONException {
				rooms.navRest(client.getPlayer(), message);
			}
		});
		server.on("navContinue", new GameServer.Handler() {
			@Override
			public void handle(ClientConnection client, JSONObject message) throws JSONException {
				rooms.navRest(client.getPlayer(), message);
			}
		});
		server.on("selectSong", new GameServer.Handler() {
			@Override
			public void handle(ClientConnection client, JSONObject message) throws JSONException {
				rooms.selectSong(client.getPlayer(), message.optString("song"));
			}
		});
		server.on("deselectSong", new GameServer.Handler() {
			@Override
			public void handle(ClientConnection client, JSONObject message) throws JSONException {
				rooms.deselectSong(client.getPlayer());
			}
		});
		server.on("selectCoach", new GameServer.Handler() {
			@Override
			public void handle(ClientConnection client, JSONObject message) {
				rooms.selectCoach(client.getPlayer(), message.optInt("coach", -1));
			}
		});
		server.on("broadcastCountdownStarted", new GameServer.Handler() {
			@Override
			public void handle(ClientConnection client, JSONObject message) throws JSONException {
				rooms.startCountdown(client.getPlayer());
			}
		});
		server.on("addSongToFavorites", new GameServer.Handler() {
			@Override
			public void handle(ClientConnection client, JSONObject message) throws JSONException {
				rooms.changeFavorite(client, message.optString("song"), true);
			}
		});
		server.on("removeSongFromFavorites", new GameServer.Handler() {
			@Override
			public void handle(ClientConnection client, JSONObject message) throws JSONException {
				rooms.changeFavorite(client, message.optString("song"), false);
			}
		});
		server.on("getPreviewVideo", new GameServer.Handler() {
			@Override
			public void handle(ClientConnection client, JSONObject message) throws JSONException {
				String song = message.optString("song");
				if (server.getWebServer().getCatalog().getSong(song) != null) {
					client.send(GameServer.message("previewVideo").put("song", song).put("url", previewUrl(server, song)));
				}
			}
		});
	}

	/** The RoomHandlers registered on this server. */
	public static RoomHandlers of(GameServer server) {
		synchronized (INSTANCES) {
			return INSTANCES.get(server);
		}
	}

	/** Where a song's preview video lies on the content server. */
	static String previewUrl(GameServer server, String song) {
		return server.getWebServer().getCdnUrl() + "/songs/" + song + "/assets/web/" + song.toLowerCase(Locale.ENGLISH) + "_preview.mp4";
	}

	private RoomState state(Room room) {
		RoomState state = states.get(room);
		if (state == null) {
			state = new RoomState();
			states.put(room, state);
		}
		return state;
	}

	/** The player's room if the player controls it, else null. */
	private Room controlledRoom(Player player) {
		Room room = player.getRoom();
		return room != null && room.getController() == player ? room : null;
	}

	/////////////////////////////////////////////////////////////////////////////
	// Joining and leaving

	/** roomController: the catalog version of an open room, or err for a number no room has. */
	void checkRoomController(ClientConnection client, long number) throws JSONException {
		JSONObject answer = GameServer.message("roomController");
		if (server.getRoom(number) == null) {
			answer.put("err", "wrongRoom");
		} else {
			answer.put("catalogVersion", server.getWebServer().getCatalog().publishedCategories().getLong("version"));
		}
		client.send(answer);
	}

	void joinRoom(ClientConnection client, long number) throws JSONException {
		Room room = server.getRoom(number);
		if (room == null) {
			client.send(GameServer.message("joinRoom").put("err", "wrongRoom"));
			return;
		}
		Player player = client.getPlayer();
		if (player.getRoom() != room) {
			leave(player);
		}
		room.add(player);
		client.send(GameServer.message("joinRoom"));
		client.send(playerJoined(room, player));
		sendRoomSize(room);
	}

	private JSONObject playerJoined(Room room, Player player) throws JSONException {
		RoomState state = state(room);
		Player controller = room.getController();
		JSONObject joined = GameServer.message("playerJoined");
		joined.put("roomID", room.getNumber());
		joined.put("isController", controller == player);
		joined.put("inProgress", state.inProgress);
		joined.put("isPlayingAd", state.playingAd);
		joined.put("isPlayingTutorial", state.playingTutorial);
		joined.put("trialMode", state.trialMode);
		if (state.song != null) {
			joined.put("song", state.song);
		}
		joined.put("controllerName", controller.getName());
		joined.put("controllerAvatar", String.valueOf(controller.getAvatar()));
		joined.put("controller", room.getPlayers().indexOf(controller));
		return joined;
	}

	/**
	 * The player's last room while it is open, else the newest room whose console has the phone's
	 * address (same network); 0 when there is none.
	 */
	long suggestRoom(ClientConnection client) {
		Player player = client.getPlayer();
		if (player.getLastRoomNumber() != 0 && server.getRoom(player.getLastRoomNumber()) != null) {
			return player.getLastRoomNumber();
		}
		List<Room> rooms = server.getRooms();
		for (int i = rooms.size() - 1; i >= 0; i--) {
			if (client.getRemoteAddress().equals(state(rooms.get(i)).consoleAddress)) {
				return rooms.get(i).getNumber();
			}
		}
		return 0;
	}

	/** The player leaves its room; the others learn the new size and, if it changed, the new controller. */
	public void leave(Player player) throws JSONException {
		synchronized (server) {
			Room room = player.getRoom();
			if (room != null) {
				Player controller = room.getController();
				room.remove(player);
				state(room).coaches.remove(player);
				if (room.getController() != controller) {
					sendControllerChanged(room);
				}
				sendRoomSize(room);
			}
		}
	}

	/////////////////////////////////////////////////////////////////////////////
	// Songs, coaches, countdown

	/** navRest / navContinue from the controller: where it rests in the songs, passed to the others. */
	void navRest(Player player, JSONObject message) {
		Room room = controlledRoom(player);
		if (room != null) {
			room.send(message, player);
		}
	}

	/** The controller picks a song of the catalog: every phone of the room gets songSelected. */
	public void selectSong(Player player, String song) throws JSONException {
		synchronized (server) {
			Room room = controlledRoom(player);
			if (room == null || server.getWebServer().getCatalog().getSong(song) == null) {
				return;
			}
			RoomState state = state(room);
			state.song = song;
			state.coaches.clear();
			room.send(GameServer.message("songSelected").put("song", song).put("sender", "app"), null);
		}
	}

	/** The controller goes back to the songs: every phone of the room gets songDeselected. */
	public void deselectSong(Player player) throws JSONException {
		synchronized (server) {
			Room room = controlledRoom(player);
			if (room == null) {
				return;
			}
			RoomState state = state(room);
			state.song = null;
			state.coaches.clear();
			room.send(GameServer.message("songDeselected"), null);
		}
	}

	/** Records the coach (0 for the first) a player of a room with a selected song dances as. */
	void selectCoach(Player player, int coach) {
		Room room = player.getRoom();
		if (room == null || state(room).song == null) {
			return;
		}
		JSONObject song = server.getWebServer().getCatalog().getSong(state(room).song);
		if (coach >= 0 && coach < song.optInt("coaches")) {
			state(room).coaches.put(player, coach);
		}
	}

	/**
	 * The controller starts the countdown of the selected song: each phone gets countdownStarted
	 * with the end in its own clock (server time plus the offset of its clock sync).
	 */
	public void startCountdown(Player player) throws JSONException {
		synchronized (server) {
			Room room = controlledRoom(player);
			if (room == null || state(room).song == null) {
				return;
			}
			long ends = server.now() + COUNTDOWN_MS;
			for (Player p : room.getPlayers()) {
				ClientConnection c = p.getConnection();
				if (c != null) {
					c.send(GameServer.message("countdownStarted").put("countdownEnds", ends + c.getClockOffset()));
				}
			}
		}
	}

	/** The room's selected song, or null. */
	public String getSong(Room room) {
		synchronized (server) {
			return state(room).song;
		}
	}

	/** The coach the player picked for the room's song (0 for the first), or -1. */
	public int getCoach(Player player) {
		synchronized (server) {
			Room room = player.getRoom();
			Integer coach = room == null ? null : state(room).coaches.get(player);
			return coach == null ? -1 : coach.intValue();
		}
	}

	/////////////////////////////////////////////////////////////////////////////
	// Favourites

	/** Adds or removes a song of the catalog; answers favoritesUpdated with the whole list. */
	void changeFavorite(ClientConnection client, String song, boolean add) throws JSONException {
		Player player = client.getPlayer();
		JSONArray favorites;
		synchronized (player) {
			List<String> list = player.getFavorites();
			if (add && !list.contains(song) && server.getWebServer().getCatalog().getSong(song) != null) {
				list.add(song);
			} else if (!add) {
				list.remove(song);
			}
			favorites = new JSONArray(list);
		}
		client.send(GameServer.message("favoritesUpdated").put("favorites", favorites));
	}

	/////////////////////////////////////////////////////////////////////////////
	// What the console does to a room (tests call these)

	/** The console closes the room: its phones get roomClosed and the room is gone. */
	public void closeRoom(long number) throws JSONException {
		synchronized (server) {
			Room room = server.getRoom(number);
			if (room != null) {
				room.send(GameServer.message("roomClosed"), null);
				server.removeRoom(number);
				states.remove(room);
			}
		}
	}

	/** The console removes a player; reason is the text id the phone shows (null: the phone's own). */
	public void kick(Player player, String reason) throws JSONException {
		synchronized (server) {
			JSONObject kicked = GameServer.message("playerKicked");
			if (reason != null) {
				kicked.put("reason", reason);
			}
			player.send(kicked);
			leave(player);
		}
	}

	/** The console hands control to another player of the room. */
	public void setController(Room room, Player controller) throws JSONException {
		synchronized (server) {
			room.setController(controller);
			sendControllerChanged(room);
		}
	}

	/** Whether the room dances a song now (phones that join then wait for its end); the dance's handlers set it. */
	public void setInProgress(Room room, boolean inProgress) {
		synchronized (server) {
			state(room).inProgress = inProgress;
		}
	}

	/** The address the room's console connects from; findRoom suggests the room to phones of that address. */
	public void setConsoleAddress(Room room, String address) {
		synchronized (server) {
			state(room).consoleAddress = address;
		}
	}

	/** Whether the console plays an ad (phones that join see the waiting-for-ad screen). */
	public void setPlayingAd(Room room, boolean playingAd) {
		synchronized (server) {
			state(room).playingAd = playingAd;
		}
	}

	/** Whether the console plays its tutorial; tutorialStarted / tutorialEnded and songAborted tell the phones. */
	public void setPlayingTutorial(Room room, boolean playingTutorial) throws JSONException {
		synchronized (server) {
			state(room).playingTutorial = playingTutorial;
			room.send(GameServer.message(playingTutorial ? "tutorialStarted" : "tutorialEnded"), null);
			if (!playingTutorial) {
				room.send(GameServer.message("songAborted").put("inRoomCounter", room.size()), null);
			}
		}
	}

	/** A room in trial mode: phones that join get trialMode, so only free songs are unlocked. */
	public void setTrialMode(Room room, boolean trialMode) {
		synchronized (server) {
			state(room).trialMode = trialMode;
		}
	}

	/** {isController, newController{name, avatar, id}} to each connected phone of the room. */
	private void sendControllerChanged(Room room) throws JSONException {
		Player controller = room.getController();
		if (controller == null) {
			return;
		}
		JSONObject newController = new JSONObject();
		newController.put("name", controller.getName());
		newController.put("avatar", String.valueOf(controller.getAvatar()));
		newController.put("id", room.getPlayers().indexOf(controller));
		for (Player p : room.getPlayers()) {
			p.send(GameServer.message("controllerChanged").put("isController", p == controller).put("newController", newController));
		}
	}

	private void sendRoomSize(Room room) throws JSONException {
		room.send(GameServer.message("roomSizeChanged").put("numberOfPlayers", room.size()), null);
	}
}
