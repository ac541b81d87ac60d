// Stands in for the game's real-time server: a player as that server keeps it in memory, with the
// dancer card the app reads (hello, getDancerCard) and edits (updateDancercard).
package standin;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A new player has no name, no VIP time and has not paid; only a test's own call (or a purchase the
 * server validated) may change that. Public methods are synchronized; the server's handlers run
 * under the GameServer's lock as well.
 */
public class Player {

	private final String id;
	private final String publicId;
	private String session = "";
	private ClientConnection connection;
	private Room room;
	private String lang = "en";
	private String platform = "";
	private long lastRoomNumber;

	private String name = "";
	private Object avatar = "0";
	private String country;
	private String facebookId;
	private boolean payedForGame;
	private Long expiration;
	private Long renewalDate;
	private int globalLevel = 1;
	private long walletBalance;
	private final JSONArray walletHistory = new JSONArray();
	private final List<String> unlockedSongs = new ArrayList<String>();
	private final List<Integer> unlockedAvatars = new ArrayList<Integer>();
	private final List<String> favorites = new ArrayList<String>();
	private final Set<String> friends = new LinkedHashSet<String>();
	private JSONArray activeChallenges = new JSONArray();
	private JSONArray completedChallenges = new JSONArray();
	private int totalReceivedChallenges;
	private int challengeVictories;
	private int challengeDefeats;
	private JSONArray highscores = new JSONArray();
	private JSONArray horoscopes = new JSONArray();
	private int averageScore;
	private int totalDances;
	private int largestDanceRoom;
	private int danceStreak;
	private long kcalBurned;

	Player(String id, String publicId, String country) {
		this.id = id;
		this.publicId = publicId;
		this.country = country;
	}

	/** The private id ("_id"): the app keeps it and sends it back as "text" in its hello. */
	public String getId() {
		return id;
	}

	public String getPublicId() {
		return publicId;
	}

	public synchronized String getSession() {
		return session;
	}

	synchronized void setSession(String session) {
		this.session = session;
	}

	/** The open connection of this player, or null while it is not connected. */
	public synchronized ClientConnection getConnection() {
		return connection;
	}

	synchronized void setConnection(ClientConnection connection) {
		this.connection = connection;
	}

	public synchronized boolean isConnected() {
		return connection != null && connection.isOpen();
	}

	/** Sends to this player's open connection; returns false if it has none. */
	public boolean send(JSONObject message) {
		ClientConnection c = getConnection();
		return c != null && c.send(message);
	}

	public synchronized Room getRoom() {
		return room;
	}

	synchronized void setRoom(Room room) {
		this.room = room;
	}

	public synchronized String getLang() {
		return lang;
	}

	synchronized void setLang(String lang) {
		this.lang = lang;
	}

	public synchronized String getPlatform() {
		return platform;
	}

	synchronized void setPlatform(String platform) {
		this.platform = platform;
	}

	/** The room number the app sent in its last hello (0: none). */
	public synchronized long getLastRoomNumber() {
		return lastRoomNumber;
	}

	synchronized void setLastRoomNumber(long lastRoomNumber) {
		this.lastRoomNumber = lastRoomNumber;
	}

	public synchronized String getName() {
		return name;
	}

	public synchronized void setName(String name) {
		this.name = name == null ? "" : name;
	}

	/** An avatar number as a string ("3"), or a picture URL, as the app sent it. */
	public synchronized Object getAvatar() {
		return avatar;
	}

	public synchronized void setAvatar(Object avatar) {
		this.avatar = avatar;
	}

	public synchronized String getCountry() {
		return country;
	}

	public synchronized void setCountry(String country) {
		this.country = country;
	}

	public synchronized String getFacebookId() {
		return facebookId;
	}

	public synchronized void setFacebookId(String facebookId) {
		this.facebookId = facebookId;
	}

	public synchronized boolean hasPayedForGame() {
		return payedForGame;
	}

	public synchronized void setPayedForGame(boolean payedForGame) {
		this.payedForGame = payedForGame;
	}

	/** End of a time pass (ms since 1970), or null for none. */
	public synchronized Long getExpiration() {
		return expiration;
	}

	public synchronized void setExpiration(Long expiration) {
		this.expiration = expiration;
	}

	/** Next renewal of a subscription (ms since 1970), or null for none. */
	public synchronized Long getRenewalDate() {
		return renewalDate;
	}

	public synchronized void setRenewalDate(Long renewalDate) {
		this.renewalDate = renewalDate;
	}

	public synchronized int getGlobalLevel() {
		return globalLevel;
	}

	public synchronized void setGlobalLevel(int globalLevel) {
		this.globalLevel = globalLevel;
	}

	public synchronized long getWalletBalance() {
		return walletBalance;
	}

	/** Changes the balance and records {transaction, amount, balance, ts} in the wallet history. */
	public synchronized void addToWallet(String transaction, long amount) {
		walletBalance += amount;
		JSONObject entry = new JSONObject();
		try {
			entry.put("transaction", transaction);
			entry.put("amount", amount);
			entry.put("balance", walletBalance);
			entry.put("ts", System.currentTimeMillis());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		walletHistory.put(entry);
	}

	/** The live lists: change them under this player's lock (synchronized (player)). */
	public List<String> getUnlockedSongs() {
		return unlockedSongs;
	}

	public List<Integer> getUnlockedAvatars() {
		return unlockedAvatars;
	}

	public List<String> getFavorites() {
		return favorites;
	}

	/** Public ids of this player's friends. */
	public Set<String> getFriends() {
		return friends;
	}

	/** Challenge objects as the app parses them: {_id, song, ts, challenger{publicID, name, avatar, score}, challenged{...}}. */
	public JSONArray getActiveChallenges() {
		return activeChallenges;
	}

	public JSONArray getCompletedChallenges() {
		return completedChallenges;
	}

	public synchronized void setChallengeStats(int totalReceived, int victories, int defeats) {
		totalReceivedChallenges = totalReceived;
		challengeVictories = victories;
		challengeDefeats = defeats;
	}

	/** [{song, score, level, completed}] */
	public JSONArray getHighscores() {
		return highscores;
	}

	/** [{name, total}] */
	public JSONArray getHoroscopes() {
		return horoscopes;
	}

	public synchronized void setStats(int averageScore, int totalDances, int largestDanceRoom, int danceStreak, long kcalBurned) {
		this.averageScore = averageScore;
		this.totalDances = totalDances;
		this.largestDanceRoom = largestDanceRoom;
		this.danceStreak = danceStreak;
		this.kcalBurned = kcalBurned;
	}

	/** Takes what updateDancercard carries: pName, avatar, country (each only if present). */
	public synchronized void updateFromApp(JSONObject update) {
		if (update.has("pName")) {
			setName(update.optString("pName"));
		}
		if (update.has("avatar")) {
			avatar = update.opt("avatar");
		}
		if (update.has("country") && update.optString("country").length() > 0) {
			country = update.optString("country");
		}
	}

	/** The player's own dancer card, as hello and getDancerCard carry it. */
	public synchronized JSONObject toDancerCard() {
		JSONObject card = new JSONObject();
		try {
			card.put("_id", id);
			card.put("publicID", publicId);
			card.put("session", session);
			card.put("pName", name);
			card.put("avatar", avatar);
			card.put("country", country);
			card.put("payedForGame", payedForGame);
			card.put("unlockedSongs", new JSONArray(unlockedSongs));
			card.put("unlockedAvatars", new JSONArray(unlockedAvatars));
			card.put("favorites", new JSONArray(favorites));
			JSONObject challenges = new JSONObject();
			challenges.put("active", activeChallenges);
			challenges.put("completed", completedChallenges);
			challenges.put("totalRecieved", totalReceivedChallenges);
			card.put("challenges", challenges);
			JSONObject stats = new JSONObject();
			stats.put("victories", challengeVictories);
			stats.put("defeats", challengeDefeats);
			card.put("challengesStats", stats);
			JSONObject wallet = new JSONObject();
			wallet.put("balance", walletBalance);
			wallet.put("history", walletHistory);
			card.put("wallet", wallet);
			card.put("globalLevel", globalLevel);
			card.put("highscores", highscores);
			card.put("horoscopes", horoscopes);
			card.put("averageScore", averageScore);
			card.put("totalDances", totalDances);
			card.put("largestDanceRoom", largestDanceRoom);
			card.put("danceStreak", danceStreak);
			card.put("kcalBurned", kcalBurned);
			// Absent keys leave the app's membership and Facebook state as they are.
			if (expiration != null) {
				card.put("expiration", expiration.longValue());
			}
			if (renewalDate != null) {
				card.put("renewalDate", renewalDate.longValue());
			}
			if (facebookId != null) {
				card.put("facebookId", facebookId);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return card;
	}

	/** What other players see: {publicID, pName, avatar, globalLevel, country} (friendsList, avatars). */
	public synchronized JSONObject toPublicCard() {
		JSONObject card = new JSONObject();
		try {
			card.put("publicID", publicId);
			card.put("pName", name);
			card.put("avatar", avatar);
			card.put("globalLevel", globalLevel);
			card.put("country", country);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return card;
	}

	@Override
	public String toString() {
		return "Player[" + publicId + " \"" + getName() + "\"]";
	}
}
