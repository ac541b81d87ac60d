// Stands in for the game's real-time server: a dance room, known to the phones by its number.
// The stand-in has no game console: a room exists once the server (or a test) creates it.
package standin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Players in join order; the controller is the one that picks songs (the first to join, until
 * set otherwise). Public methods are synchronized; the server's handlers run under the
 * GameServer's lock as well.
 */
public class Room {

	private final long number;
	private final long startTime;
	private String userAgent = "standin";
	private final List<Player> players = new ArrayList<Player>();
	private Player controller;

	Room(long number, long startTime) {
		this.number = number;
		this.startTime = startTime;
	}

	public long getNumber() {
		return number;
	}

	/** When the room was opened (ms since 1970). */
	public long getStartTime() {
		return startTime;
	}

	public synchronized String getUserAgent() {
		return userAgent;
	}

	public synchronized void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public synchronized List<Player> getPlayers() {
		return new ArrayList<Player>(players);
	}

	public synchronized int size() {
		return players.size();
	}

	public synchronized Player getController() {
		return controller;
	}

	public synchronized void setController(Player controller) {
		this.controller = controller;
	}

	/** Adds the player (once), takes it out of any other room, and makes it controller if there is none. */
	public void add(Player player) {
		Room previous = player.getRoom();
		if (previous != null && previous != this) {
			previous.remove(player);
		}
		synchronized (this) {
			if (!players.contains(player)) {
				players.add(player);
			}
			if (controller == null) {
				controller = player;
			}
		}
		player.setRoom(this);
	}

	/** Removes the player; the controller passes to the next player in join order. */
	public void remove(Player player) {
		synchronized (this) {
			players.remove(player);
			if (controller == player) {
				controller = players.isEmpty() ? null : players.get(0);
			}
		}
		if (player.getRoom() == this) {
			player.setRoom(null);
		}
	}

	/** Sends to every connected player of the room but except (which may be null). */
	public void send(JSONObject message, Player except) {
		for (Player player : getPlayers()) {
			if (player != except) {
				player.send(message);
			}
		}
	}

	@Override
	public String toString() {
		return "Room[" + number + ", " + size() + " players]";
	}
}
