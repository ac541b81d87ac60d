// Stands in for the game's real-time server: friends, other players' dancer cards, challenges and
// friends' highscores, kept in memory on the players (see Player).
package standin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handlers of getFriends, getAvatars, addFriends, addFacebookFriends, getFriendDancerCard,
 * getChallenges, createChallenge, declineChallenge, completeChallenge, getHighscores and
 * helloRecover (getDancerCard is the GameServer's). A challenge sits in the active lists of both
 * players until the challenged player dances the song (completeChallenge: both move it to
 * completed; the higher score wins, a tie goes to the challenged player) or declines it (it leaves
 * both lists).
 */
public class SocialHandlers {

	SocialHandlers(final GameServer server) {
		server.on("getFriends", new GameServer.Handler() {
			@Override
			public void handle(ClientConnection client, JSONObject message) throws JSONException {
				JSONArray friends = new JSONArray();
				Player player = client.getPlayer();
				synchronized (player) {
					for (String publicId : player.getFriends()) {
						Player friend = server.getPlayerByPublicId(publicId);
						if (friend != null) {
							friends.put(publicCard(friend));
						}
					}
				}
				client.send(GameServer.message("friendsList").put("friends", friends));
			}
		});
		server.on("getAvatars", new GameServer.Handler() {
			@Override
			public void handle(ClientConnection client, JSONObject message) throws JSONException {
				// The recent players' current names and avatars.
				JSONArray avatars = new JSONArray();
				JSONArray ids = message.optJSONArray("publicIDs");
				for (int i = 0; ids != null && i < ids.length(); i++) {
					Player other = server.getPlayerByPublicId(ids.optString(i));
					if (other != null) {
						avatars.put(publicCard(other));
					}
				}
				client.send(GameServer.message("avatars").put("avatars", avatars));
			}
		});
		server.on("addFriends", new GameServer.Handler() {
			@Override
			public void handle(ClientConnection client, JSONObject message) throws JSONException {
				Player player = client.getPlayer();
				JSONArray added = new JSONArray();
				JSONArray ids = message.optJSONArray("ids");
				for (int i = 0; ids != null && i < ids.length(); i++) {
					Player friend = server.getPlayerByPublicId(ids.optString(i));
					if (friend != null && friend != player && addFriend(player, friend)) {
						added.put(publicCard(friend));
					}
				}
				client.send(GameServer.message("friendsAdded").put("friends", added));
			}
		});
		server.on("addFacebookFriends", new GameServer.Handler() {
			@Override
			public void handle(ClientConnection client, JSONObject message) throws JSONException {
				// Facebook friendship goes both ways: each player the ids name becomes a friend of
				// the other.
				Player player = client.getPlayer();
				JSONArray added = new JSONArray();
				JSONArray ids = message.optJSONArray("ids");
				for (int i = 0; ids != null && i < ids.length(); i++) {
					for (Player friend : server.getPlayers()) {
						if (friend != player && ids.optString(i).equals(friend.getFacebookId())) {
							addFriend(friend, player);
							if (addFriend(player, friend)) {
								added.put(publicCard(friend));
							}
						}
					}
				}
				client.send(GameServer.message("friendsAdded").put("friends", added));
			}
		});
		server.on("helloRecover", new GameServer.Handler() {
			@Override
			public void handle(ClientConnection client, JSONObject message) {
				// Links the Facebook account to this player unless another player holds it.
				String facebookId = message.optString("facebookId", "");
				for (Player other : server.getPlayers()) {
					if (facebookId.isEmpty() || facebookId.equals(other.getFacebookId())) {
						return;
					}
				}
				client.getPlayer().setFacebookId(facebookId);
			}
		});
		server.on("getFriendDancerCard", new GameServer.Handler() {
			@Override
			public void handle(ClientConnection client, JSONObject message) throws JSONException {
				Player other = server.getPlayerByPublicId(message.optString("publicID"));
				JSONObject answer = GameServer.message("friendDancerCard");
				if (other == null) {
					answer.put("err", "unknownPlayer");
				} else {
					answer.put("dancercard", otherPlayersCard(other));
				}
				client.send(answer);
			}
		});
		server.on("getChallenges", new GameServer.Handler() {
			@Override
			public void handle(ClientConnection client, JSONObject message) throws JSONException {
				JSONObject challenges = client.getPlayer().toDancerCard().getJSONObject("challenges");
				client.send(GameServer.message("getChallenges").put("challenges", challenges));
			}
		});
		server.on("createChallenge", new GameServer.Handler() {
			@Override
			public void handle(ClientConnection client, JSONObject message) throws JSONException {
				Player challenged = server.getPlayerByPublicId(message.optString("challenged"));
				JSONObject answer = GameServer.message("createChallenge");
				if (challenged == null || challenged == client.getPlayer() || message.optString("song").isEmpty()) {
					answer.put("err", "invalidChallenge");
				} else {
					answer.put("challenge", createChallenge(client.getPlayer(), challenged, message.getString("song"),
							message.optInt("score"), server.now()));
				}
				client.send(answer);
			}
		});
		server.on("declineChallenge", new GameServer.Handler() {
			@Override
			public void handle(ClientConnection client, JSONObject message) throws JSONException {
				Player player = client.getPlayer();
				JSONObject answer = GameServer.message("declineChallenge").put("song", message.optString("song"));
				JSONObject challenge = findActive(player, message.optString("song"), message.optString("challenger"));
				if (challenge == null) {
					answer.put("err", "unknownChallenge");
				} else {
					Player challenger = server.getPlayerByPublicId(message.optString("challenger"));
					remove(player.getActiveChallenges(), challenge);
					if (challenger != null) {
						remove(challenger.getActiveChallenges(), challenge);
					}
				}
				client.send(answer);
			}
		});
		server.on("completeChallenge", new GameServer.Handler() {
			@Override
			public void handle(ClientConnection client, JSONObject message) throws JSONException {
				// The app expects no answer.
				Player player = client.getPlayer();
				JSONObject challenge = findActive(player, message.optString("song"), message.optString("challenger"));
				Player challenger = server.getPlayerByPublicId(message.optString("challenger"));
				if (challenge != null && challenger != null) {
					completeChallenge(challenger, player, challenge, message.optInt("score"));
				}
			}
		});
		server.on("getHighscores", new GameServer.Handler() {
			@Override
			public void handle(ClientConnection client, JSONObject message) throws JSONException {
				// Only friends' scores are given out, for the songs asked.
				Player player = client.getPlayer();
				JSONArray songs = message.optJSONArray("songs");
				JSONArray ids = message.optJSONArray("publicIDs");
				JSONArray scores = new JSONArray();
				for (int i = 0; ids != null && i < ids.length(); i++) {
					Player friend = server.getPlayerByPublicId(ids.optString(i));
					if (friend == null || !isFriend(player, friend)) {
						continue;
					}
					JSONArray highscores = new JSONArray();
					synchronized (friend) {
						JSONArray all = friend.getHighscores();
						for (int j = 0; j < all.length(); j++) {
							JSONObject entry = all.getJSONObject(j);
							if (contains(songs, entry.optString("song"))) {
								highscores.put(entry);
							}
						}
					}
					scores.put(new JSONObject().put("publicID", friend.getPublicId()).put("highscores", highscores));
				}
				client.send(GameServer.message("friendsHighscores").put("requestId", message.optInt("requestId")).put("scores", scores));
			}
		});
	}

	/////////////////////////////////////////////////////////////////////////////
	// Rules (the handlers use them; tests use them to set the scene)

	/** Makes friend a friend of player; false if it was one already. */
	public static boolean addFriend(Player player, Player friend) {
		synchronized (player) {
			return player.getFriends().add(friend.getPublicId());
		}
	}

	public static boolean isFriend(Player player, Player friend) {
		synchronized (player) {
			return player.getFriends().contains(friend.getPublicId());
		}
	}

	/**
	 * A new challenge of challenger's score on song, made at time (ms), in the active lists of both;
	 * it replaces an open one of the same two players on that song.
	 */
	public static JSONObject createChallenge(Player challenger, Player challenged, String song, int score, long time) throws JSONException {
		JSONObject old = findActive(challenged, song, challenger.getPublicId());
		if (old != null) {
			remove(challenged.getActiveChallenges(), old);
			remove(challenger.getActiveChallenges(), old);
		}
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		JSONObject challenge = new JSONObject();
		challenge.put("_id", Long.toHexString(time) + challenger.getPublicId() + challenged.getPublicId());
		challenge.put("song", song);
		challenge.put("ts", iso.format(new Date(time)));
		challenge.put("challenger", side(challenger, score));
		challenge.put("challenged", side(challenged, 0));
		synchronized (challenger) {
			challenger.getActiveChallenges().put(challenge);
		}
		synchronized (challenged) {
			challenged.getActiveChallenges().put(challenge);
			JSONObject card = challenged.toDancerCard();
			JSONObject stats = card.getJSONObject("challengesStats");
			challenged.setChallengeStats(card.getJSONObject("challenges").optInt("totalRecieved") + 1,
					stats.optInt("victories"), stats.optInt("defeats"));
		}
		return challenge;
	}

	/** The challenged player danced the song: the challenge moves to completed and the winner gets it in his stats. */
	public static void completeChallenge(Player challenger, Player challenged, JSONObject challenge, int score) throws JSONException {
		challenge.getJSONObject("challenged").put("score", score);
		int challengerScore = challenge.getJSONObject("challenger").optInt("score");
		boolean challengedWins = score >= challengerScore;
		for (Player p : new Player[] { challenger, challenged }) {
			synchronized (p) {
				remove(p.getActiveChallenges(), challenge);
				p.getCompletedChallenges().put(challenge);
				JSONObject card = p.toDancerCard();
				JSONObject stats = card.getJSONObject("challengesStats");
				boolean won = (p == challenged) == challengedWins;
				p.setChallengeStats(card.getJSONObject("challenges").optInt("totalRecieved"),
						stats.optInt("victories") + (won ? 1 : 0), stats.optInt("defeats") + (won ? 0 : 1));
			}
		}
	}

	/** The open challenge of challengerId to player on song, or null. */
	public static JSONObject findActive(Player player, String song, String challengerId) {
		synchronized (player) {
			JSONArray active = player.getActiveChallenges();
			for (int i = 0; i < active.length(); i++) {
				JSONObject challenge = active.optJSONObject(i);
				if (challenge != null && song.equals(challenge.optString("song"))
						&& challengerId.equals(challenge.optJSONObject("challenger").optString("publicID"))
						&& player.getPublicId().equals(challenge.optJSONObject("challenged").optString("publicID"))) {
					return challenge;
				}
			}
		}
		return null;
	}

	/** What another player may see of a dancer card: its stats, not its ids, session, wallet or challenges. */
	static JSONObject otherPlayersCard(Player other) throws JSONException {
		JSONObject card = other.toDancerCard();
		JSONObject shown = new JSONObject();
		shown.put("avatar", avatar(other));
		for (String key : new String[] { "publicID", "pName", "country", "globalLevel", "highscores", "horoscopes",
				"averageScore", "totalDances", "largestDanceRoom", "danceStreak", "kcalBurned", "challengesStats" }) {
			shown.put(key, card.get(key));
		}
		return shown;
	}

	/** What other players see of a player: Player.toPublicCard with the avatar as the app reads it. */
	static JSONObject publicCard(Player player) throws JSONException {
		return player.toPublicCard().put("avatar", avatar(player));
	}

	/**
	 * The app sends its avatar number as a string and reads another player's avatar as a number, or
	 * as a string holding a picture URL.
	 */
	static Object avatar(Player player) {
		Object avatar = player.getAvatar();
		return avatar instanceof String && ((String) avatar).matches("\\d{1,9}") ? Integer.valueOf((String) avatar) : avatar;
	}

	private static JSONObject side(Player player, int score) throws JSONException {
		return new JSONObject().put("publicID", player.getPublicId()).put("name", player.getName())
				.put("avatar", avatar(player)).put("score", score);
	}

	private static void remove(JSONArray array, JSONObject item) {
		synchronized (array) {
			for (int i = array.length() - 1; i >= 0; i--) {
				if (array.opt(i) == item) {
					array.remove(i);
				}
			}
		}
	}

	private static boolean contains(JSONArray array, String value) {
		for (int i = 0; array != null && i < array.length(); i++) {
			if (value.equals(array.optString(i))) {
				return true;
			}
		}
		return false;
	}
}
