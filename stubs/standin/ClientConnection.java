// Stands in for the game's real-time server: one phone's TCP connection to it. A daemon thread
// reads the stream, cuts it into frames and hands each message to the server's dispatch table.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

import org.json.JSONObject;

/**
 * Answers go out in the compression strategy of the client's last frame (the app's hello comes
 * with 2). send is safe from any thread.
 */
public class ClientConnection {

	private final GameServer server;
	private final Socket socket;
	private final OutputStream out;
	private final int number;
	private final FrameCodec.Reader reader = new FrameCodec.Reader();
	private volatile int strategy = 2;
	private volatile boolean open = true;
	private volatile Player player;
	private volatile long lastPong;

	// Clock sync, touched only by the server's handlers (under its lock)
	int syncRound;
	long syncBestRoundTrip = Long.MAX_VALUE;
	long syncBestOffset;
	private volatile boolean syncCompleted;
	private volatile long clockOffset;

	ClientConnection(GameServer server, Socket socket, int number) throws IOException {
		this.server = server;
		this.socket = socket;
		this.number = number;
		socket.setTcpNoDelay(true);
		out = socket.getOutputStream();
	}

	void start() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				readLoop();
			}
		}, "standin-game-client-" + number);
		thread.setDaemon(true);
		thread.start();
	}

	private void readLoop() {
		byte[] buffer = new byte[8192];
		try {
			InputStream in = socket.getInputStream();
			int n;
			while (open && (n = in.read(buffer)) > 0) {
				reader.feed(buffer, 0, n);
				FrameCodec.Frame frame;
				while ((frame = reader.next()) != null) {
					strategy = frame.strategy;
					if (frame.message == null) {
						server.warn(this + ": payload is not a JSON object, skipped");
					} else {
						server.dispatch(this, frame.message);
					}
				}
			}
		} catch (SocketException e) {
			if (open) {
				server.log(this + ": " + e.getMessage());
			}
		} catch (IOException e) {
			if (open) {
				server.warn(this + ": " + e.getMessage());
			}
		} finally {
			close();
		}
	}

	/** Frames and sends the message; returns false if the connection is (or just got) closed. */
	public boolean send(JSONObject message) {
		if (!open) {
			return false;
		}
		try {
			byte[] frame = FrameCodec.encode(message, strategy);
			synchronized (out) {
				out.write(frame);
				out.flush();
			}
			if (server.isVerbose()) {
				server.log(this + " <- " + message);
			}
			return true;
		} catch (IOException e) {
			server.log(this + ": send failed: " + e.getMessage());
			close();
			return false;
		}
	}

	public void close() {
		boolean wasOpen;
		synchronized (this) {
			wasOpen = open;
			open = false;
		}
		if (wasOpen) {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
			server.connectionClosed(this);
		}
	}

	public boolean isOpen() {
		return open;
	}

	/** The compression strategy of the client's last frame, used for everything sent to it. */
	public int getStrategy() {
		return strategy;
	}

	/** The player of this connection's hello, or null before it. */
	public Player getPlayer() {
		return player;
	}

	void setPlayer(Player player) {
		this.player = player;
	}

	public String getRemoteAddress() {
		return socket.getInetAddress().getHostAddress();
	}

	public boolean isSyncCompleted() {
		return syncCompleted;
	}

	/** Device clock minus server clock (ms), from the sync exchange. */
	public long getClockOffset() {
		return clockOffset;
	}

	void setSyncCompleted(long clockOffset) {
		this.clockOffset = clockOffset;
		syncCompleted = true;
	}

	/** Server time of the client's last pong (0: none yet). */
	public long getLastPong() {
		return lastPong;
	}

	void setLastPong(long time) {
		lastPong = time;
	}

	@Override
	public String toString() {
		Player p = player;
		return "client#" + number + (p != null ? "(" + p.getPublicId() + ")" : "");
	}
}
