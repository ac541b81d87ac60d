// Stands in for the game's real-time server: the dance. songLaunch starts the room's selected song
// (songStart to each phone, in its own clock, with its own coach); the server keeps the scores the
// phones send (playerScoredPhone, playerEndScore, notifyData), and when the song's time is up it
// ranks the players, gives them song XP, levels and rewards, and sends each phone songEnd with its
// after-dance data, then levelUp and scorePage. It also answers the video-recording exchange.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered by the GameServer's constructor ({@link #register}); {@link #of} finds the instance of
 * a server. Rules of the stand-in:
 * <ul>
 * <li>The song starts when the controller's songLaunch arrives; it ends {@link #END_GRACE_MS}
 * after its duration (songs.json), or when {@link #endSong} is called. The controller's stopSong
 * (or {@link #abortSong}) stops it without results.</li>
 * <li>A player's score is its playerEndScore total, else its last playerScoredPhone total (the app's
 * scale, 0..13333). Players are ranked by score, highest first; ties keep the join order.</li>
 * <li>Song XP: mapCompletion = score / 10; beatPlayers = 100 per player ranked below;
 * playedWithFriends = 50 per friend who danced too. Song levels 1..6 start at
 * {@link #SONG_LEVEL_XP}; XP stops at the top of level 6.</li>
 * <li>Each song level gained raises the global level by one and gives a reward: levels 3 and 6
 * unlock the danced coach's avatar (coins if it is already unlocked), the others give
 * 100 coins per level above 1.</li>
 * </ul>
 * Methods run under the GameServer's lock, as its handlers do.
 */
public class DanceHandlers {

	/** Time after the song's duration before it ends, for the last scores to arrive. */
	public static final long END_GRACE_MS = 1000;

	/** XP where song levels 1..6 start, and the top of level 6. */
	public static final int[] SONG_LEVEL_XP = { 0, 1000, 2500, 4500, 7000, 10000, 14000 };

	private static final String[] RACETRACK_COLORS = { "blue", "red", "green", "purple" };

	private static final Map<GameServer, DanceHandlers> INSTANCES = new WeakHashMap<GameServer, DanceHandlers>();

	private final GameServer server;
	private final Map<Room, Dance> dances = new WeakHashMap<Room, Dance>();
	private final Map<Room, Integer> songNumbers = new WeakHashMap<Room, Integer>();
	private final Map<Room, JSONArray> lastRankings = new WeakHashMap<Room, JSONArray>();
	private final Map<Player, Score> lastScores = new WeakHashMap<Player, Score>();
	private final Map<Player, Map<String, Integer>> songXP = new WeakHashMap<Player, Map<String, Integer>>();
	private final Map<Player, Stats> stats = new WeakHashMap<Player, Stats>();
	private boolean videoRecording;
	private boolean videoUpload = true;
	private ScheduledExecutorService timer;
	private int cookieCount;

	/** A song being danced in a room. */
	private static class Dance {
		String song;
		int songNr;
		long start;
		ScheduledFuture<?> end;
		final Map<Player, Score> scores = new LinkedHashMap<Player, Score>();
	}

	/** What one phone sent for one song. */
	private static class Score {
		String song;
		int songNr;
		int coach;
		int total;
		final Map<Integer, String> moves = new LinkedHashMap<Integer, String>();
		boolean ended;
		String horoscope;
		int kcal;
		final JSONArray notifications = new JSONArray();
		boolean videoDone;
	}

	/** The dancer card's statistics kept by the dances. */
	private static class Stats {
		int dances;
		long scoreSum;
		int largestRoom;
		long kcal;
		long lastDay = -2;
		int streak;
	}

	private DanceHandlers(GameServer server) {
		this.server = server;
	}

	public static void register(GameServer server) {
		final DanceHandlers dance = new DanceHandlers(server);
		synchronized (INSTANCES) {
			INSTANCES.put(server, dance);
		}
		server.on("songLaunch", new GameServer.Handler() {
			@Override
			public void handle(ClientConnection client, JSONObject message) throws JSONException {
				Player player = client.getPlayer();
				Room room = player.getRoom();
				if (room != null && room.getController() == player && message.optString("song").equals(rooms(dance).getSong(room))) {
					dance.startSong(room);
				}
			}
		});
		server.on("stopSong", new GameServer.Handler() {
			@Override
			public void handle(ClientConnection client, JSONObject message) throws JSONException {
				Player player = client.getPlayer();
				Room room = player.getRoom();
				if (room != null && room.getController() == player) {
					dance.abortSong(room);
				}
			}
		});
		server.on("playerScoredPhone", new GameServer.Handler() {
			@Override
			public void handle(ClientConnection client, JSONObject message) {
				Score score = dance.currentScore(client.getPlayer(), message);
				if (score != null && !score.ended) {
					score.total = message.optInt("totalScore");
					score.moves.put(message.optInt("moveNr"), message.optString("rating"));
				}
			}
		});
		server.on("playerEndScore", new GameServer.Handler() {
			@Override
			public void handle(ClientConnection client, JSONObject message) {
				Score score = dance.currentScore(client.getPlayer(), message);
				if (score != null) {
					score.total = message.optInt("totalScore");
					score.horoscope = message.optString("horoscope", null);
					score.kcal = message.optInt("kcalBurned");
					score.ended = true;
				}
			}
		});
		server.on("notifyData", new GameServer.Handler() {
			@Override
			public void handle(ClientConnection client, JSONObject message) throws JSONException {
				Score score = dance.currentScore(client.getPlayer(), null);
				if (score != null) {
					JSONObject note = new JSONObject().put("type", message.optString("type"));
					if (message.has("number")) {
						note.put("number", message.optInt("number"));
					}
					score.notifications.put(note);
				}
			}
		});
		server.on("getScorePage", new GameServer.Handler() {
			@Override
			public void handle(ClientConnection client, JSONObject message) throws JSONException {
				Room room = client.getPlayer().getRoom();
				JSONArray ranking = room == null ? null : dance.lastRankings.get(room);
				if (ranking != null) {
					int index = Math.max(0, Math.min(message.optInt("index"), ranking.length()));
					int end = Math.min(ranking.length(), index + Math.max(0, message.optInt("entries", ranking.length())));
					JSONArray page = new JSONArray();
					for (int i = index; i < end; i++) {
						page.put(ranking.get(i));
					}
					client.send(GameServer.message("scorePage").put("players", page).put("scoreIndex", index));
				}
			}
		});
		server.on("getVideoRecStatus", new GameServer.Handler() {
			@Override
			public void handle(ClientConnection client, JSONObject message) throws JSONException {
				dance.videoRecStatus(client);
			}
		});
		server.on("videoRecDone", new GameServer.Handler() {
			@Override
			public void handle(ClientConnection client, JSONObject message) {
				Score score = dance.currentScore(client.getPlayer(), null);
				if (score != null) {
					score.videoDone = true;
				}
			}
		});
		server.on("videoRecAvailable", new GameServer.Handler() {
			@Override
			public void handle(ClientConnection client, JSONObject message) throws JSONException {
				dance.videoAvailable(client, message);
			}
		});
	}

	/** The DanceHandlers registered on this server. */
	public static DanceHandlers of(GameServer server) {
		synchronized (INSTANCES) {
			return INSTANCES.get(server);
		}
	}

	private static RoomHandlers rooms(DanceHandlers dance) {
		return RoomHandlers.of(dance.server);
	}

	/////////////////////////////////////////////////////////////////////////////
	// Settings (tests and the start set them)

	/** Whether songs allow video recording (songStart's enableVideoRec), and whether clips are uploaded (else cookie "0"). */
	public void setVideoRecording(boolean enabled, boolean upload) {
		synchronized (server) {
			videoRecording = enabled;
			videoUpload = upload;
		}
	}

	/////////////////////////////////////////////////////////////////////////////
	// The song

	/**
	 * Starts the room's selected song now, as the console does at the end of the countdown: each
	 * phone of the room gets songStart with the start in its own clock and the coach it picked
	 * (the first if none). Does nothing while a song is danced in the room or none is selected.
	 */
	public void startSong(Room room) throws JSONException {
		synchronized (server) {
			String song = rooms(this).getSong(room);
			JSONObject info = song == null ? null : server.getWebServer().getCatalog().getSong(song);
			if (info == null || dances.get(room) != null) {
				return;
			}
			final Dance dance = new Dance();
			dance.song = song;
			Integer last = songNumbers.get(room);
			dance.songNr = last == null ? 1 : last.intValue() + 1;
			songNumbers.put(room, dance.songNr);
			dance.start = server.now();
			dances.put(room, dance);
			List<Player> players = room.getPlayers();
			for (int i = 0; i < players.size(); i++) {
				Player p = players.get(i);
				Score score = new Score();
				score.song = song;
				score.songNr = dance.songNr;
				score.coach = Math.max(0, rooms(this).getCoach(p));
				dance.scores.put(p, score);
				lastScores.put(p, score);
				ClientConnection c = p.getConnection();
				if (c == null) {
					continue;
				}
				JSONObject start = GameServer.message("songStart");
				start.put("songName", song);
				start.put("videoDelay", 0);
				start.put("coachNbr", score.coach);
				start.put("songStart", dance.start + c.getClockOffset());
				start.put("serverTimeWhenSongStarted", dance.start);
				start.put("songNr", dance.songNr);
				start.put("inRoomCounter", players.size());
				start.put("reportScore", true);
				start.put("enableVideoRec", videoRecording);
				start.put("racetrackColor", RACETRACK_COLORS[i % RACETRACK_COLORS.length]);
				c.send(start);
			}
			final Room endRoom = room;
			dance.end = timer().schedule(new Runnable() {
				@Override
				public void run() {
					try {
						endSong(endRoom);
					} catch (JSONException | RuntimeException e) {
						server.warn("song end failed: " + e);
					}
				}
			}, info.optLong("duration") + END_GRACE_MS, TimeUnit.MILLISECONDS);
		}
	}

	/** Stops the song danced in the room without results: its phones get songAborted. */
	public void abortSong(Room room) throws JSONException {
		synchronized (server) {
			Dance dance = dances.remove(room);
			if (dance != null) {
				dance.end.cancel(false);
				room.send(GameServer.message("songAborted").put("inRoomCounter", room.size()), null);
			}
		}
	}

	/** The console asks the room's phones to send their scores (or to stop sending them). */
	public void setReportScore(Room room, boolean sendScore) throws JSONException {
		synchronized (server) {
			room.send(GameServer.message("reportScore").put("sendScore", sendScore), null);
		}
	}

	/** Whether a song is danced in the room now. */
	public boolean isDancing(Room room) {
		synchronized (server) {
			return dances.get(room) != null;
		}
	}

	/**
	 * What the player's phone sent for its last song: {song, songNr, coach, totalScore, moves
	 * {moveNr: rating}, ended, horoscope, kcalBurned, notifications [{type, number?}], videoRecDone};
	 * null if it danced none.
	 */
	public JSONObject getScore(Player player) throws JSONException {
		synchronized (server) {
			Score score = lastScores.get(player);
			if (score == null) {
				return null;
			}
			JSONObject moves = new JSONObject();
			for (Map.Entry<Integer, String> move : score.moves.entrySet()) {
				moves.put(String.valueOf(move.getKey()), move.getValue());
			}
			JSONObject json = new JSONObject();
			json.put("song", score.song).put("songNr", score.songNr).put("coach", score.coach);
			json.put("totalScore", score.total).put("moves", moves).put("ended", score.ended);
			json.put("horoscope", score.horoscope == null ? JSONObject.NULL : score.horoscope);
			json.put("kcalBurned", score.kcal).put("notifications", new JSONArray(score.notifications.toString()));
			json.put("videoRecDone", score.videoDone);
			return json;
		}
	}

	/** The player's XP in the song (0 if never danced). */
	public int getSongXP(Player player, String song) {
		synchronized (server) {
			Map<String, Integer> xp = songXP.get(player);
			Integer value = xp == null ? null : xp.get(song);
			return value == null ? 0 : value.intValue();
		}
	}

	/** Sets the player's XP in a song (tests set the scene with it). */
	public void setSongXP(Player player, String song, int xp) {
		synchronized (server) {
			Map<String, Integer> bySong = songXP.get(player);
			if (bySong == null) {
				bySong = new HashMap<String, Integer>();
				songXP.put(player, bySong);
			}
			bySong.put(song, Math.max(0, Math.min(SONG_LEVEL_XP[6], xp)));
		}
	}

	/** The song level (1..6) of this much song XP. */
	public static int songLevel(int xp) {
		int level = 1;
		while (level < 6 && xp >= SONG_LEVEL_XP[level]) {
			level++;
		}
		return level;
	}

	/** The score of a phone's message for the song now danced in its room, or null (stale songNr, no song). */
	private Score currentScore(Player player, JSONObject message) {
		Room room = player.getRoom();
		Dance dance = room == null ? null : dances.get(room);
		Score score = dance == null ? null : dance.scores.get(player);
		if (score == null || (message != null && message.has("songNr") && message.optInt("songNr") != dance.songNr)) {
			return null;
		}
		return score;
	}

	/**
	 * Ends the song danced in the room now: ranks the players, applies XP, levels, rewards and
	 * statistics, and sends each phone still in the room songEnd, then levelUp (if it gained song
	 * levels) and scorePage.
	 */
	public void endSong(Room room) throws JSONException {
		synchronized (server) {
			Dance dance = dances.remove(room);
			if (dance == null) {
				return;
			}
			if (dance.end != null) {
				dance.end.cancel(false);
			}
			final Map<Player, Score> scores = dance.scores;
			List<Player> ranked = new ArrayList<Player>(scores.keySet());
			Collections.sort(ranked, new Comparator<Player>() {
				@Override
				public int compare(Player a, Player b) {
					return Integer.compare(scores.get(b).total, scores.get(a).total);
				}
			});
			JSONArray ranking = new JSONArray();
			for (Player p : ranked) {
				ranking.put(rankEntry(p, scores.get(p).total));
			}
			lastRankings.put(room, ranking);
			JSONObject song = server.getWebServer().getCatalog().getSong(dance.song);
			for (int i = 0; i < ranked.size(); i++) {
				Player p = ranked.get(i);
				JSONArray levels = new JSONArray();
				JSONObject afterDance = afterDance(p, ranked, i, scores.get(p), song, levels);
				if (p.getRoom() != room) {
					continue;
				}
				JSONObject end = GameServer.message("songEnd");
				end.put("players", ranking);
				end.put("scoreIndex", 0);
				end.put("playerScoreIndex", i);
				end.put("maxScoreIndex", ranked.size());
				end.put("inRoomCounter", room.size());
				end.put("afterDance", afterDance);
				p.send(end);
				if (levels.length() > 0) {
					p.send(GameServer.message("levelUp").put("song", dance.song).put("levels", levels));
				}
				p.send(GameServer.message("scorePage").put("players", ranking).put("scoreIndex", 0));
			}
		}
	}

	private JSONObject rankEntry(Player p, int score) throws JSONException {
		JSONObject entry = new JSONObject();
		entry.put("name", p.getName());
		entry.put("publicID", p.getPublicId());
		entry.put("scaledScore", score);
		Object avatar = p.getAvatar();
		String text = String.valueOf(avatar);
		entry.put("avatar", text.matches("\\d+") ? (Object) Integer.valueOf(text) : text);
		Long expiration = p.getExpiration();
		entry.put("vip", expiration != null && expiration.longValue() > server.now());
		return entry;
	}

	/**
	 * Applies the XP rules to the player (song XP, global level, rewards, dancer card) and returns
	 * the after-dance data of songEnd; fills levels with the levelUp entries.
	 */
	private JSONObject afterDance(Player p, List<Player> ranked, int rank, Score score, JSONObject song, JSONArray levels) throws JSONException {
		Map<String, Integer> xpBySong = songXP.get(p);
		if (xpBySong == null) {
			xpBySong = new HashMap<String, Integer>();
			songXP.put(p, xpBySong);
		}
		Integer known = xpBySong.get(score.song);
		int xp = known == null ? 0 : known.intValue();
		int friends = 0;
		for (Player other : ranked) {
			if (other != p && p.getFriends().contains(other.getPublicId())) {
				friends++;
			}
		}
		JSONArray scoreXP = new JSONArray();
		xp = addXP(scoreXP, "mapCompletion", xp, score.total / 10, true);
		xp = addXP(scoreXP, "beatPlayers", xp, 100 * (ranked.size() - 1 - rank), false);
		xp = addXP(scoreXP, "playedWithFriends", xp, 50 * friends, false);
		int startLevel = songLevel(known == null ? 0 : known.intValue());
		int endLevel = songLevel(xp);
		xpBySong.put(score.song, xp);

		JSONArray rewards = new JSONArray();
		int globalLevel = p.getGlobalLevel();
		JSONArray avatars = song.optJSONArray("avatars");
		int avatar = avatars == null || avatars.length() == 0 ? -1 : avatars.optInt(Math.min(score.coach, avatars.length() - 1), -1);
		for (int level = startLevel + 1; level <= endLevel; level++) {
			globalLevel++;
			JSONObject reward = new JSONObject().put("reason", "levelUp");
			synchronized (p) {
				if (level % 3 == 0 && avatar >= 0 && !p.getUnlockedAvatars().contains(avatar)) {
					p.getUnlockedAvatars().add(avatar);
					reward.put("type", "avatar").put("value", avatar);
				} else {
					reward.put("type", "coins").put("value", 100 * (level - 1));
				}
			}
			if (reward.getString("type").equals("coins")) {
				p.addToWallet("levelUp", reward.getInt("value"));
			}
			rewards.put(reward);
			levels.put(new JSONObject().put("type", reward.getString("type")).put("value", reward.getInt("value"))
					.put("songLevel", level).put("globalLevel", globalLevel));
		}
		int gain = globalLevel - p.getGlobalLevel();
		p.setGlobalLevel(globalLevel);
		updateDancerCard(p, score, ranked.size(), endLevel);

		JSONObject after = new JSONObject();
		after.put("songLevel", endLevel);
		after.put("songXP", xp);
		after.put("songLevelStartBracket", SONG_LEVEL_XP[endLevel - 1]);
		after.put("songLevelEndBracket", SONG_LEVEL_XP[endLevel]);
		after.put("globalLevel", globalLevel);
		after.put("globalLevelGain", gain);
		after.put("scoreXP", scoreXP);
		after.put("questXP", new JSONArray());
		after.put("rewards", rewards);
		return after;
	}

	/** Adds one XP step {reason, start and end level, XP and brackets, xpGain}; returns the new XP. */
	private static int addXP(JSONArray steps, String reason, int xp, int gain, boolean always) throws JSONException {
		int end = Math.min(SONG_LEVEL_XP[6], xp + Math.max(0, gain));
		if (gain <= 0 && !always) {
			return xp;
		}
		int startLevel = songLevel(xp);
		int endLevel = songLevel(end);
		JSONObject step = new JSONObject();
		step.put("reason", reason);
		step.put("startLevel", startLevel).put("startXP", xp);
		step.put("startFromBracket", SONG_LEVEL_XP[startLevel - 1]).put("startToBracket", SONG_LEVEL_XP[startLevel]);
		step.put("endLevel", endLevel).put("endXP", end);
		step.put("endFromBracket", SONG_LEVEL_XP[endLevel - 1]).put("endToBracket", SONG_LEVEL_XP[endLevel]);
		step.put("xpGain", end - xp);
		steps.put(step);
		return end;
	}

	/** Highscore {song, score, level, completed}, horoscope count and statistics of the dancer card. */
	private void updateDancerCard(Player p, Score score, int players, int level) throws JSONException {
		synchronized (p) {
			JSONArray highscores = p.getHighscores();
			JSONObject entry = null;
			for (int i = 0; i < highscores.length(); i++) {
				if (highscores.getJSONObject(i).optString("song").equals(score.song)) {
					entry = highscores.getJSONObject(i);
				}
			}
			if (entry == null) {
				entry = new JSONObject().put("song", score.song).put("score", 0);
				highscores.put(entry);
			}
			entry.put("score", Math.max(entry.optInt("score"), score.total));
			entry.put("level", level);
			entry.put("completed", true);
			if (score.horoscope != null && score.horoscope.length() > 0) {
				JSONArray horoscopes = p.getHoroscopes();
				JSONObject count = null;
				for (int i = 0; i < horoscopes.length(); i++) {
					if (horoscopes.getJSONObject(i).optString("name").equals(score.horoscope)) {
						count = horoscopes.getJSONObject(i);
					}
				}
				if (count == null) {
					count = new JSONObject().put("name", score.horoscope).put("total", 0);
					horoscopes.put(count);
				}
				count.put("total", count.optInt("total") + 1);
			}
		}
		Stats s = stats.get(p);
		if (s == null) {
			s = new Stats();
			stats.put(p, s);
		}
		long day = server.now() / 86400000L;
		s.streak = day == s.lastDay ? s.streak : day == s.lastDay + 1 ? s.streak + 1 : 1;
		s.lastDay = day;
		s.dances++;
		s.scoreSum += score.total;
		s.largestRoom = Math.max(s.largestRoom, players);
		s.kcal += score.kcal;
		p.setStats((int) (s.scoreSum / s.dances), s.dances, s.largestRoom, s.streak, s.kcal);
	}

	/////////////////////////////////////////////////////////////////////////////
	// Video

	/**
	 * videoRecStatus {videoServerUrl, cookie}: the web server's upload address and a cookie for one
	 * clip of the song now danced; cookie "0" when clips are not uploaded. Nothing while recording
	 * is off or no song is danced.
	 */
	void videoRecStatus(ClientConnection client) throws JSONException {
		Player player = client.getPlayer();
		if (!videoRecording || currentScore(player, null) == null) {
			return;
		}
		String cookie = "0";
		if (videoUpload) {
			cookie = "clip" + (++cookieCount) + "-" + player.getPublicId();
			server.getWebServer().getVideoUploads().allowCookie(cookie);
		}
		client.send(GameServer.message("videoRecStatus").put("videoServerUrl", server.getWebServer().getVideoUploads().getUploadUrl()).put("cookie", cookie));
	}

	/**
	 * The phone's videoRecAvailable {videoUrl, thumbUrl, name, avatar} after its upload: the clip
	 * is known to the web server, so the phone gets it back to share, with the clip's page as
	 * videoServerUrl.
	 */
	void videoAvailable(ClientConnection client, JSONObject message) throws JSONException {
		String videoUrl = message.optString("videoUrl");
		if (!server.getWebServer().getVideoUploads().hasVideo(videoUrl)) {
			return;
		}
		JSONObject available = new JSONObject(message.toString());
		available.put("videoServerUrl", videoUrl);
		client.send(available);
	}

	private ScheduledExecutorService timer() {
		if (timer == null) {
			timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "standin-dance");
					t.setDaemon(true);
					return t;
				}
			});
		}
		return timer;
	}
}
