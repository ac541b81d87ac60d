// Stand-in for the naga NIO library: a selector that runs non-blocking TCP sockets (java.nio).
// Every socket event is delivered to its observer inside selectBlocking, on the calling thread.
package naga;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.ArrayList;
import java.util.List;

public class NIOService {

	private final Selector selector;
	private final List<NIOSocket> sockets = new ArrayList<NIOSocket>();

	public NIOService() throws IOException {
		selector = Selector.open();
	}

	/**
	 * Starts a non-blocking connect. Its outcome (connectionOpened or connectionBroken) is reported
	 * by a later selectBlocking once an observer is set with listen.
	 */
	public NIOSocket openSocket(String host, int port) throws IOException {
		SocketChannel channel = SocketChannel.open();
		channel.configureBlocking(false);
		NIOSocket socket = new NIOSocket(this, channel);
		try {
			InetSocketAddress address = new InetSocketAddress(host, port);
			if (address.isUnresolved()) {
				throw new UnknownHostException(host);
			}
			if (channel.connect(address)) {
				socket.setConnected();
			}
			socket.setKey(channel.register(selector, socket.isConnected() ? SelectionKey.OP_READ : SelectionKey.OP_CONNECT, socket));
		} catch (IOException e) {
			socket.setFailure(e);
		} catch (UnresolvedAddressException e) {
			socket.setFailure(new UnknownHostException(host));
		}
		synchronized (sockets) {
			sockets.add(socket);
		}
		return socket;
	}

	/**
	 * Waits up to timeout ms for socket events and delivers them. Returns early when a write is
	 * queued, when the thread is interrupted, or when a socket is closed.
	 */
	public void selectBlocking(long timeout) throws IOException {
		if (Thread.currentThread().isInterrupted()) {
			return;
		}
		boolean delivered = false;
		for (NIOSocket socket : snapshot()) {
			delivered |= socket.deliverPending();
			socket.flushQueued();
		}
		if (delivered) {
			selector.selectNow();
		} else {
			selector.select(Math.max(timeout, 1));
		}
		// An interrupted thread must not touch the channels: their I/O would close them.
		if (Thread.currentThread().isInterrupted()) {
			return;
		}
		for (SelectionKey key : selector.selectedKeys()) {
			((NIOSocket) key.attachment()).handle(key);
		}
		selector.selectedKeys().clear();
		synchronized (sockets) {
			for (int i = sockets.size() - 1; i >= 0; i--) {
				if (sockets.get(i).isFinished()) {
					sockets.remove(i);
				}
			}
		}
	}

	/**
	 * Closes every socket (without connectionBroken) and the selector.
	 */
	public void close() {
		for (NIOSocket socket : snapshot()) {
			socket.close();
		}
		synchronized (sockets) {
			sockets.clear();
		}
		try {
			selector.close();
		} catch (IOException e) {
			// nothing left to release
		}
	}

	void wakeup() {
		selector.wakeup();
	}

	private List<NIOSocket> snapshot() {
		synchronized (sockets) {
			return new ArrayList<NIOSocket>(sockets);
		}
	}
}
